package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, fitting the
 * width, the height or both, optionally bounded by the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;  // Ratio applied to the target view's width, only used when resizing
    private final double heightRatio; // Ratio applied to the target view's height, only used when resizing
    private final int targetViewId;   // Optional ancestor view id that the ratios apply to
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a flag set: bit 0x01 fits the width and 0x02 fits the height. Both may be
        // set, and an absent attribute sets neither.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0x0) & 0x01) == 0x01; // (1 << 0)
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0x0) & 0x02) == 0x02; // (1 << 1)
        // NO_ID means no ancestor, so the bounds from the measure specs are used unchanged.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        // Ratios default to 1. With both at 1 the ancestor lookup is skipped even when an id is
        // set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Override the width and height based on somebody else's view, only valid if this is for resizing
        if (targetViewId != -1 
        				&& (widthRatio != 1 || heightRatio != 1)) {
        	// Walks up the parents and stops at the first one with the target id. With no match
        	// the bounds stay as given.
        	View view = this;
        	while (view.getParent() instanceof View) {
        		view = (View) view.getParent();
        		if (view.getId() == targetViewId) {
    					ViewGroup.LayoutParams parentLayoutParams = view.getLayoutParams();
    					if (parentLayoutParams != null) {
	        				// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are
	        				// negative, so the ancestor's measured size is used instead. E.g.
	        				// width 600, ratio 0.5 and padding 20 give 280.
	        				double parentMaxWidth = ((parentLayoutParams.width > 0) 
	        						? parentLayoutParams.width: view.getMeasuredWidth()) 
								* widthRatio - horizontalPadding;
	        				double parentMaxHeight = ((parentLayoutParams.height > 0) 
	        						? parentLayoutParams.height * heightRatio : view.getMeasuredHeight() * heightRatio) 
								- verticalPadding;
	        				// Bounds only ever shrink. A non-positive result, such as from an
	        				// unmeasured ancestor, is ignored.
	        				if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) { 
	        					maxWidth = parentMaxWidth;
	        				}
	        				if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) { 
	        					maxHeight = parentMaxHeight;
	        				}
    					}
    					break;
        			}
        		}
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight ) {

                // Both width and height can change
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they measure as a plain
                // ImageView.
                if (w > 0 && h > 0) {
                    // Scale width and height proportionally to fit the bounds.
                    // We want to make sure the whole d can be shown
                    double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    // Adding 0.5 before truncation rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale * w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) (scale * h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {

                // required h / desired w = actual h / actual w
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    double desiredWidth = maxWidth;
                    // E.g. a 200x100 drawable at width 300 gets height 150. The width spec is
                    // passed on unchanged.
                    double desiredHeight = h * desiredWidth / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {

                // required w / desired h = actual w / actual h
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    double desiredHeight = maxHeight;
                    double desiredWidth = w * desiredHeight / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Both can be as they want.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Don't have an image to work with, use defaults
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
