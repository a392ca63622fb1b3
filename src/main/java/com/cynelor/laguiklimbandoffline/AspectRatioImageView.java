/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads an adjust
 * bit mask, an optional ancestor id and two ratios. onMeasure first narrows the available content
 * width and height to a fraction of that ancestor's size. Then, depending on the bits, it fits the
 * drawable into both limits, derives the height from the width, or derives the width from the
 * height, and passes exact specs to ImageView.onMeasure. With no drawable, no usable intrinsic
 * size or no bit set, ImageView measures as usual.
 */
package com.cynelor.laguiklimbandoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relativeViewId;
	/**
	 * Fractions of the reference ancestor's size that cap the content area. Both default to 1, and
	 * while both are 1 the ancestor is not looked up at all.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Bit 0x01 of adjust enables width-driven sizing and bit 0x02 height-driven sizing;
		// with both set, the drawable is fitted inside the box.
		useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// NO_ID means no reference view, and the ancestor search in onMeasure is then skipped.
		relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray goes back to the system pool here, so every attribute must be read before
		// this call.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int wMode = MeasureSpec.getMode(widthSpec);
		int hMode = MeasureSpec.getMode(heightSpec);
		int wSize = MeasureSpec.getSize(widthSpec);
		int hSize = MeasureSpec.getSize(heightSpec);
		double wPadding  = this.getPaddingLeft() + this.getPaddingRight();
		double hPadding  = this.getPaddingTop() + this.getPaddingBottom();
		// Start from the spec sizes minus padding. For example, a 300 px width spec with 10 px of
		// left and right padding gives a wMax of 280.
		double wMax = MeasureSpec.getSize(widthSpec) - wPadding, hMax = MeasureSpec.getSize(heightSpec) - hPadding;
		ViewGroup.LayoutParams lp = null;
		double parentWidth = 0, parentHeight = 0;
		
		if (relativeViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			for (View view = (View) this.getParent(); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view.getId() == relativeViewId) {
					int _width = 0, _height = 0;

					lp = view.getLayoutParams();
					if (lp != null) {	
						// A positive layout size is a fixed pixel value. MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to whatever the ancestor's most recent
						// measure stored.
						if (lp.width > 0) {
							_width = lp.width;
						} else {
							_width = view.getMeasuredWidth(); 
						}
		
						if (lp.height > 0) {
							_height = lp.height;
						} else {
							_height = view.getMeasuredHeight();
						}
							
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// padding gives a parentWidth of 480, so a wMax of 680 drops to 480. A
						// limit only ever shrinks, and a non-positive result is ignored.
						parentWidth = _width * widthRatio - wPadding; 
						parentHeight = _height * heightRatio - hPadding; 
						
						if (parentWidth > 0 && wMax > parentWidth) {
							wMax = parentWidth;
						}
						
						if (parentHeight > 0 && hMax > parentHeight) {
							hMax = parentHeight;
						}
					}
					// Only the nearest ancestor with the id is used, even when it has no layout
					// params.
					break;
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// fit within wMax x hMax box

				double dWidth  = d.getIntrinsicWidth(), dHeight = d.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {

					// The smaller scale keeps both sides inside the box. A 200x100 drawable in a
					// 400x300 box gives scales of 2 and 3, so 2 is used, for a 400x200 content
					// size plus padding, both EXACTLY.
					double scale = Math.min(Math.abs(wMax/dWidth), Math.abs(hMax/dHeight));

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dWidth*scale + 0.5) + (int) wPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dHeight*scale + 0.5) + (int) hPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so they get default
					// measuring.
					super.onMeasure(widthSpec, heightSpec);				
				}

			} else if (useWidthRatio) {
				// match width, set height according to drawable aspect ratio

				double dWidth  = d.getIntrinsicWidth();
				if (dWidth > 0) {

					// Adding 0.5 before the cast rounds to the nearest pixel: a wMax of 280 with a
					// 200x100 drawable gives h = 140. The width spec passes through unchanged, so
					// any narrowing of wMax by the ancestor shows only in the height.
					int h = (int) (0.5 + wMax * d.getIntrinsicHeight() / dWidth);

					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(h + (int) hPadding, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthSpec, heightSpec);				
				}
				
			} else if (useHeightRatio) {
				// match height, set width according to drawable aspect ratio

				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0) {

					int w = (int) (0.5 + hMax * d.getIntrinsicWidth() / dHeight);

					super.onMeasure(MeasureSpec.makeMeasureSpec(w + (int) wPadding, MeasureSpec.EXACTLY), heightSpec);

				} else {
					super.onMeasure(widthSpec, heightSpec);				
				}
			} else {
				// no adjustment
				super.onMeasure(widthSpec, heightSpec);
			}
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
	
}
