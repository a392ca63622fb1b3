package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class ViewsTest extends AppTest {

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
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        assertEquals("300x200", measure(image("width", 600, 400), 300, 1000));
        assertEquals("300x200", measure(image("height", 600, 400), 1000, 200));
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

        assertEquals("300x120", measure(view, 300, 1000));
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
    }
}
