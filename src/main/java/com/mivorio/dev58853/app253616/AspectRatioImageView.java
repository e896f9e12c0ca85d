/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the scaling flags, an optional ancestor id and two ratios from XML attributes once. On each
 * measure pass, onMeasure may first shrink the available content box to a fraction of that
 * ancestor's size. It then picks one of three scaling modes and hands exact specs to ImageView's
 * own measuring. With no drawable, or with neither flag set, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 1 of adjustFlags, so a value of 1 or 3 turns it on.
	 */
	private final boolean heightFromWidth;
	/**
	 * Set from bit 2 of adjustFlags; a value of 3 sets both flags, which selects the
	 * fit-inside-both mode in onMeasure.
	 */
	private final boolean widthFromHeight;

	/**
	 * This is -1 when the attribute is absent, and -1 disables the ancestor lookup in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Both ratios default to 1. If both are exactly 1.0, the ancestor is never searched, even when
	 * parentViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		{
			heightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 1) == 1;
			widthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 2) == 2;
			
			parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
			widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
			heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		}
		// Every attribute is copied into final fields above, because the TypedArray must not be
		// read after it is recycled.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// This is the content box left after padding; an ancestor cap below may only lower it.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// The ancestor cap applies only when an id is given and at least one ratio differs from 1.
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{	
			// Walk up the view tree until we find the parent view; the root's parent is no view
			View view = this.getParent() instanceof View ? (View)this.getParent() : null;
			while(view != null)
			{
				if (view.getId() == parentViewId)
				{
				    double parentWidth, parentHeight;
				    
				    final ViewGroup.LayoutParams lp = view.getLayoutParams();
				    if (lp != null)
				    {
				    	// Only a fixed pixel size is positive; MATCH_PARENT and WRAP_CONTENT fall
				    	// back to the ancestor's last measured width. Example: lp.width 400,
				    	// widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
				    	if (lp.width > 0)
				    	{
				    		parentWidth = lp.width;
				    		parentWidth *= widthRatio;
				    		parentWidth -= paddingWidth;
				    	} else {
				    		parentWidth = view.getMeasuredWidth();
				    		parentWidth *= widthRatio;
				    		parentWidth -= paddingWidth;
				    	}

				    	if (lp.height > 0)
				    	{
				    		parentHeight = lp.height;
				    		parentHeight *= heightRatio;
				    		parentHeight -= paddingHeight;
				    	} else {
				    		parentHeight = view.getMeasuredHeight();
				    		parentHeight *= heightRatio;
				    		parentHeight -= paddingHeight;
				    	}
				    	
				        // The cap only shrinks the box, and a non-positive result is ignored.
				        if (parentWidth > 0 && maxWidth > parentWidth)
				        {
				            maxWidth = parentWidth;
				        }

				        if (parentHeight > 0 && maxHeight > parentHeight)
				        {
				        	maxHeight = parentHeight;
				        }
				    }
				    // The search stops at the first ancestor with a matching id, even if it has no
				    // layout params.
				    break;
				}
				view = view.getParent() instanceof View ? (View)view.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();
		if (d != null)
		{
			if (heightFromWidth && widthFromHeight)
			{
                // Scale the image so that it fits within both the maximum width and height
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they take the unscaled path.
				if (width > 0 && height > 0)
				{
					// The smaller of the two scale factors keeps the image inside both limits.
					// Example: a 200x100 drawable in a 300x300 box gives min(1.5, 3) = 1.5, so
					// 300x150 plus padding. The + 0.5 rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (height * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Either width or height was not positive, try to draw image at current size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
                // Height is based upon desired width
				double width = d.getIntrinsicWidth();

				if (width > 0)
				{
					double height = d.getIntrinsicHeight();
					// The width spec stays as given and only the height is forced. Example:
					// maxWidth 300 with a 200x100 drawable gives 300 * 100 / 200 = 150, plus
					// vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * height / width + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Width was not positive, try to draw image at current size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
                // Width is based upon desired height
				double height = d.getIntrinsicHeight();

				if (height > 0)
				{
					double width = d.getIntrinsicWidth();
					// This mirrors the branch above: the height spec is kept and the width becomes
					// maxHeight times the drawable's width-to-height ratio, plus horizontal
					// padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * width / height + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Height was not positive, try to draw image at current size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
                // Draw at current measurements and don't resize ourselves
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// There is no drawable, keep our current size
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
