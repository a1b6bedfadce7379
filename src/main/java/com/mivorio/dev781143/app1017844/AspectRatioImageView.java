/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads a
 * mode bitmask, an optional ancestor id and two fractions from XML attributes. onMeasure first
 * shrinks the available content area to a fraction of that ancestor's size. It then derives the
 * free dimension or dimensions from the drawable's intrinsic width and height and passes EXACTLY
 * specs to ImageView. With no drawable, no mode bit, or a non-positive intrinsic size, it falls
 * back to the default measure.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthRatioMode;
	private final boolean heightRatioMode;

	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of aspectMode turns on width mode and bit 2 turns on height mode. A value of 3
		// turns on both, which fits the image inside both available dimensions; 0 turns on
		// neither.
		widthRatioMode = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		heightRatioMode = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;

		// View.NO_ID means no ancestor limit. Both ratios defaulting to 1 also turns the limit
		// off.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored, so the spec size minus padding is used even when the spec is
		// UNSPECIFIED.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

		// Limit the available size to a fraction of the size of the ancestor view with the given id
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parents and stops at the first one whose id matches. If none matches,
			// the available size is left as it is.
			View parentView = (View)getParent();
			while (parentView != null) {
				if (parentView.getId() == ratioViewId) {
					ViewGroup.LayoutParams l = parentView.getLayoutParams();
					if (l != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the last measured width is used instead. For example,
						// an ancestor 1000 px wide with widthRatio 0.5 and 20 px of horizontal
						// padding gives 480.
						double parentWidth = (l.width > 0 ? l.width : parentView.getMeasuredWidth()) * widthRatio - (getPaddingLeft() + getPaddingRight());
						double parentHeight = (l.height > 0 ? l.height : parentView.getMeasuredHeight()) * heightRatio - (getPaddingTop() + getPaddingBottom());

						// The limit only narrows the available size and never widens it; a
						// non-positive limit is ignored.
						if (parentWidth > 0 && availableWidth > parentWidth) {
							availableWidth = parentWidth;
						}
						if (parentHeight > 0 && availableHeight > parentHeight) {
							availableHeight = parentHeight;
						}
					}

					break;
				}

				parentView = (View)parentView.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (widthRatioMode && heightRatioMode) {
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				if (imageWidth > 0.0 && imageHeight > 0.0) {
					// The smaller scale makes the image fit both dimensions. For example, 400x300
					// available and a 200x100 image give scales 2 and 3, so 2 is used and the
					// result is 400x200 plus padding.
					double ratio = Math.min(Math.abs(availableWidth / imageWidth), Math.abs(availableHeight / imageHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int width = (int)(imageWidth * ratio + 0.5) + (getPaddingLeft() + getPaddingRight());
					int height = (int)(imageHeight * ratio + 0.5) + (getPaddingTop() + getPaddingBottom());
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthRatioMode) {
				double imageWidth = d.getIntrinsicWidth();
				if (imageWidth > 0.0) {
					// The height follows the available width scaled by the image's height-to-width
					// ratio. For example, 300 available with a 200x100 image gives 150 plus
					// padding; the width spec passes through unchanged.
					int height = (int)(0.5 + availableWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth()) + (getPaddingTop() + getPaddingBottom());
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightRatioMode) {
				double imageHeight = d.getIntrinsicHeight();
				if (imageHeight > 0.0) {
					// The mirror of width mode: the width is derived from the available height,
					// and the height spec passes through unchanged.
					int width = (int)(0.5 + availableHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight()) + (getPaddingLeft() + getPaddingRight());
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
