/*
 * Uses Robolectric to check that the image view sizes itself from its image's 2:1 ratio, either
 * from an exact width alone or within a cap taken from an ancestor view.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One started Activity supplies the context and resources for every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200x100 bitmap gives every view a 2:1 drawable to scale.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void widthDrivesHeight() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").build());
        // Width is exact and height is unconstrained, so height comes from the ratio: 300 / 2 =
        // 150.
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothBoundsAreCappedByTheTargetAncestor() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.ratioTarget, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The ancestor carries the id that the ratioTarget attribute names and a fixed 400x400
        // size, from which the cap is computed.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        // Both specs offer 300, yet the result must shrink below them to the capped size.
        view.measure(exactly(300), exactly(300));
        // The cap is 400 * 0.5 = 200 wide, so the 2:1 image fits as 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
