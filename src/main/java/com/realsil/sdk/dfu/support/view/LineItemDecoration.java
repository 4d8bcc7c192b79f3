/*
 * Draws a divider drawable after each visible child of a RecyclerView and reserves room for it.
 * VERTICAL_LIST puts a horizontal line under each child, and HORIZONTAL_LIST puts a vertical line
 * to its right. The drawable comes either from an explicit resource or from the theme attribute in
 * ATTRS. margin shortens the line at both ends, inside the parent's padding. stroke adds extra gap
 * in the item offsets but is not drawn.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.realsil.sdk.dfu.support.R;

public class LineItemDecoration extends RecyclerView.ItemDecoration {
	public static final int HORIZONTAL_LIST = 0;
	public static final int VERTICAL_LIST = 1;

	private Drawable drawable;
	/**
	 * Single theme attribute, read at index 0 by the theme-based constructor.
	 */
	private static final int[] ATTRS = new int[]{R.attr.dfu_itemdecoration_line};
	private int mOrientation;
	private int margin = 0;
	private int stroke = 0;

	public LineItemDecoration(Context context, int orientation, int margin, int stroke, int drawableRes) {
		setOrientation(orientation);
		setMargin(margin);
		setStroke(stroke);

		drawable = ContextCompat.getDrawable(context, drawableRes);
	}

	public LineItemDecoration(Context context, int orientation, int margin, int stroke) {
		// The drawable is null when the theme does not define the attribute. Recycling returns the
		// TypedArray to the system once the value has been read.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		drawable = a.getDrawable(0);
		a.recycle();

		setOrientation(orientation);
		setMargin(margin);
		setStroke(stroke);
	}

	public LineItemDecoration(Context context, int orientation) {
		this(context, orientation, 0, 0);
	}

	public LineItemDecoration(Context context, int orientation, int margin) {
		this(context, orientation, margin, 0);
	}

	/**
	 * Only 0 or 1 are accepted. Because every constructor calls this, a bad value fails at
	 * construction with IllegalArgumentException.
	 */
	public void setOrientation(int orientation) {
		if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (mOrientation == VERTICAL_LIST) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	/**
	 * Example: width 500, padding 10 on each side and margin 8 give a line from x 18 to x 482. It
	 * starts at the child's bottom plus its bottom margin and is as tall as the drawable's
	 * intrinsic height.
	 */
	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft() + margin;
		final int right = parent.getWidth() - parent.getPaddingRight() - margin;
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			final int top = child.getBottom() + params.bottomMargin;
			// With no drawable nothing is drawn, but the stroke gap is still reserved by
			// getItemOffsets.
			if(drawable==null) continue;
			final int bottom = top + drawable.getIntrinsicHeight();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop() + margin;
		final int bottom = parent.getHeight() - parent.getPaddingBottom() - margin;
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			final int left = child.getRight() + params.rightMargin;
			if(drawable==null) continue;
			final int right = left + drawable.getIntrinsicWidth();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (mOrientation == VERTICAL_LIST) {
			if (drawable != null) {
				outRect.set(0, 0, 0, drawable.getIntrinsicHeight() + stroke);
			}else {
				outRect.set(0, 0, 0, stroke);
			}
		} else {
			if (drawable != null) {
				outRect.set(0, 0, drawable.getIntrinsicWidth() + stroke, 0);
			}else {
				outRect.set(0, 0, stroke, 0);
			}
		}
	}
}
