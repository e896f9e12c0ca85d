/*
 * Opens a store page chosen from a sublink resource, picking the Amazon store, an alternative
 * market or Google Play by the checks in IntentUtils. Each branch passes openLink an app URI and a
 * web fallback link, then records a "Market" analytics event carrying the link it opened.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.widget.Toast;

public class Market321715 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market321715_sublink);
        if (IntentUtils.isAmazonMarket())
        {
        String amazonPath = IntentUtils.getAmazonPackage(sublink);
        // An empty Amazon path shows a short toast instead of opening anything.
        if (amazonPath.length() > 0)
            {
        String amazonApp = "amzn://apps/" + amazonPath;
        IntentUtils.openLink(context, amazonApp, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
        Analytics.trackEvent("Market", amazonApp, null);
            }
        else
            {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentUtils.isAlternativeMarket())
        {
        String marketLink = IntentUtils.getAlternativeMarketLink(context, sublink);
        // A null or empty alternative link does nothing at all, with no toast and no analytics
        // event.
        if (marketLink != null && !marketLink.equals(""))
            {
        IntentUtils.openLink(context, marketLink, marketLink);
        Analytics.trackEvent("Market", marketLink, null);
        }
        }
        else
        {
        String uri = "market://" + sublink;
        String web = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/");
        IntentUtils.openLink(context, uri, web + sublink);
        Analytics.trackEvent("Market", uri, null);
        }
    }
}
