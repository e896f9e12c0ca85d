/*
 * Checks three view classes and the Glide setup on bare Robolectric activities.
 * AspectRatioImageView must size itself from its drawable's proportions under the adjustFlags,
 * parentViewId and ratio attributes. DetachingRecyclerView must let go of its adapter once it is
 * removed from its parent. Glide must take its decode format from the module named in the
 * manifest.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFlags, "1").build());
        // With flag value 1 and an exact width of 200, the 400 by 300 bitmap gives a height of 200
        // × 300 / 400 = 150, inside the 1000 AT_MOST limit.
        view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsInsideACappingAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.widget_frame);
        // The parent is never measured, so these 400 by 400 layout params are the only size it
        // carries.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, "3")
                .addAttribute(R.attr.parentViewId, "@android:id/widget_frame")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        parent.addView(view);
        // With ratios of 0.5 against 400, the cap is 200 by 200; the 600 by 200 bitmap fills the
        // width of 200 and gets a height of 200 × 200 / 600 ≈ 66.7, which the expected 67 shows is
        // rounded up rather than cut off.
        view.setImageBitmap(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(67, view.getMeasuredHeight());

        // no ancestor in the shown hierarchy has the id: the limits stay those of the measure
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, "3")
                .addAttribute(R.attr.parentViewId, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Setting it as the content view gives it real ancestors to search, none of which has the
        // empty id.
        activity.setContentView(unmatched);
        unmatched.setImageBitmap(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        // The 600 by 200 bitmap takes the full 300 width, and 300 × 200 / 600 gives the height of
        // 100.
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(100, unmatched.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        };
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // While the view is attached, the adapter is kept as it was set.
        assertSame(adapter, recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideIsBuiltWithTheManifestModule() {
        // The activity is built but not created, which is enough to give Glide a context.
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).get());
        // Reads Glide's private field by name through reflection, so renaming that field inside
        // Glide breaks this test even if the module still applies.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
