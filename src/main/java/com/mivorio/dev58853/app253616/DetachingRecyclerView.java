/*
 * Subclasses RecyclerView so that leaving the window also detaches its adapter; the three
 * constructors only pass through to RecyclerView.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views that are currently shown, not
        // just the adapter reference.
        swapAdapter(null, true);    // drop the adapter once the view leaves the window
    }
}
