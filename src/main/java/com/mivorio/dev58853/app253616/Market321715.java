package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.widget.Toast;

public class Market321715 {
    public void runIntent(Context context) {
        String mLink = context.getApplicationContext().getResources().getString(R.string.Market321715_sublink);
        if (IntentUtils.isAmazonMarket())
        {
        String upperLink = IntentUtils.getAmazonPackage(mLink);
        if (upperLink.length() > 0)
            {
        // Opens the store app URI, with the web page as fallback.
        String amazonApp = "amzn://apps/" + upperLink;
        IntentUtils.openLink(context, amazonApp, "http://www.amazon.com/gp/mas/dl/" + upperLink);
        Analytics.trackEvent("Market", amazonApp, null);
            }
        else
            {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentUtils.isAlternativeMarket())
        {
        // Unlike the Amazon branch, a null or empty link here does nothing and shows no toast.
        String upperLink = IntentUtils.getAlternativeMarketLink(context, mLink);
        if (upperLink != null && !upperLink.equals(""))
            {
        IntentUtils.openLink(context, upperLink, upperLink);
        Analytics.trackEvent("Market", upperLink, null);
        }
        }
        else
        {
        String uri = "market://" + mLink;
        String web = mLink.startsWith("details?") || mLink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (mLink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/");
        IntentUtils.openLink(context, uri, web + mLink);
        Analytics.trackEvent("Market", uri, null);
        }
    }
}
