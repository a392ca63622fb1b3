/*
 * Checks how AspectRatioImageView measures itself around a drawable of fixed intrinsic size, with
 * and without a header_image ancestor. Also checks that the track list drops its adapter on
 * destroy, and the bitmap config Glide decodes header.png into.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class ViewsTest extends AppTest {

    /**
     * Every view gets widthRatio 0.5 and relativeTo header_image, so only the adjust flags and the
     * drawable size vary.
     */
    AspectRatioImageView image(String adjust, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.relativeTo, "@id/header_image")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    String measure(AspectRatioImageView view, int width, int height) {
        // Width is exact and height only an upper bound, so the result shows which dimension the
        // view followed.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        AspectRatioImageView widthDriven = image("width", 600, 400);
        widthDriven.setPadding(0, 5, 0, 5);
        // 600x400 scaled to 300 px wide gives 200, and 5 + 5 of vertical padding makes 210.
        assertEquals("300x210", measure(widthDriven, 300, 1000));
        // Height-driven: 200 becomes the height and the width is 200 * 600 / 400 = 300, although
        // 1000 was given as exact.
        assertEquals("300x200", measure(image("height", 600, 400), 1000, 200));
        // With both flags, 300 px wide gives 300 * 300 / 600 = 150, which fits under the 200
        // limit.
        assertEquals("300x150", measure(image("width|height", 600, 300), 300, 200));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.header_image);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = image("width", 600, 400);
        view.setPadding(10, 0, 10, 0);
        reference.addView(view);

        // The reference ancestor cuts the height to 120, well below the roughly 187 that the 280
        // px content width gives by ratio alone.
        assertEquals("300x120", measure(view, 300, 1000));

        AspectRatioImageView unreferenced = image("width", 600, 400);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unreferenced);
        assertEquals("300x200", measure(unreferenced, 300, 1000));
    }

    @Test
    public void trackListLetsGoOfItsAdapterWhenTheActivityIsDestroyed() throws Exception {
        ActivityController<Audio548617> activity = launch();
        RecyclerView list = (RecyclerView) activity.get().findViewById(R.id.track_list);

        activity.destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void opaqueImageIsDecodedArgb8888() throws Exception {
        final Bitmap[] loaded = new Bitmap[1];
        Glide.with(app).load(new File("src/main/res/drawable-nodpi/header.png")).asBitmap().into(new SimpleTarget<Bitmap>(320, 120) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        // The bitmap arrives through the target callback, so the test polls until it is set.
        until(() -> loaded[0] != null);
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
