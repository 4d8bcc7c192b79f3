/*
 * A RecyclerView item decoration that gives every item the same margin on all four sides and draws
 * stroked rectangles: one around the canvas, one around each visible child's decorated bounds, and
 * one inset by the margin. The first constructor uses a margin of 10 with blue, red and green
 * strokes. The second constructor takes the margin, colours and stroke widths from the caller.
 */
package com.realsil.sdk.dfu.support.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The one value serves both as the margin in getItemOffsets and as the inset of the inner
     * rectangle in onDraw. When this is the only decoration, the inner rectangle therefore traces
     * the child view's own bounds.
     */
    private int offset = 10;
    private Paint outlinePaint, innerPaint, backgroundPaint;

    public GridItemDecoration(Context context) {
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.BLUE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(Color.RED);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(1);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.GREEN);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(10);
    }

    public GridItemDecoration(Context context, int offset, int outlineColor, float outlineWidth, int innerColor, float innerWidth, int backgroundColor, float backgroundWidth) {
        this.offset = offset;

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(outlineColor);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(outlineWidth);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(innerColor);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(innerWidth);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundWidth);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This overwrites whatever the base call set. With offset 10, each item gets 10 px on
        // every side, so two neighbouring items sit 20 px apart.
        outRect.set(offset, offset, offset, offset);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.LayoutManager manager = parent.getLayoutManager();

        // onDraw paints beneath the item views, so children cover these shapes. Strokes are
        // centred on the path, so with a width of 10 only about 5 px of the canvas border shows.
        c.drawRect(0f, 0f, c.getWidth(), c.getHeight(), backgroundPaint);
        // Only children currently attached to the RecyclerView are visited, so items scrolled off
        // screen get no rectangles.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // The decorated bounds include the margin added in getItemOffsets, so this outline
            // encloses the item plus its spacing.
            c.drawRect(manager.getDecoratedLeft(child), manager.getDecoratedTop(child),
                    manager.getDecoratedRight(child), manager.getDecoratedBottom(child), outlinePaint);

            // Example: decorated bounds of left 0 and right 200 with offset 10 give an inner
            // rectangle from 10 to 190.
            c.drawRect(manager.getDecoratedLeft(child) + offset, manager.getDecoratedTop(child) + offset,
                    manager.getDecoratedRight(child) - offset, manager.getDecoratedBottom(child) - offset, innerPaint);
        }
    }

    /**
     * Nothing is drawn above the items. Every shape comes from onDraw.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }
}
