/*
 * Each test builds the view from a Robolectric attribute set and measures it with an exact width
 * and an AT_MOST height, then checks the size the view picks. The cases are: fit to width alone,
 * fit to both within half of a 600 x 400 ancestor, and a target id that no ancestor carries.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view scales its 200 x 100 image to the bounds it is given, or to a share of a named ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A ShapeDrawable has no size of its own. The intrinsic 200 x 100 gives the view the 2:1 ratio
     * that every expected value relies on.
     */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY fixes the width offered. AT_MOST lets the view choose any height up to the
        // limit, so the ratio decides the height rather than the limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void fitWidthGivesTheHeightOfTheImageRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        // 300 wide at 2:1 gives 300 * 100 / 200 = 150 high, well under the 1000 cap.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitBothStaysInsideTheTargetAncestorsShare() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so its 600 x 400 size exists only in these layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 400));
        ancestor.addView(view);
        measure(view, 1000, 1000);
        // 600 x 400 at half gives 300 x 200 bounds, so the 2:1 image is 300 x 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aTargetThatNoAncestorCarriesKeepsTheBoundsInAWindow() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The window's content has no view with id recycler, so the expected result is the plain
        // 300 x 150 of the width-only case.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
