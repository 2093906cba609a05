package ru.prirelix.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager drawing a background bitmap behind its pages. The bitmap is a little wider than the
 * pager and slides slower than the pages, from its left edge on the first page to its right edge
 * on the last of max pages.
 */
public class ViewPagerParallax extends ViewPager {

    private Bitmap savedBitmap;

    private int maxPages = 1;

    private final RectF destination = new RectF();

    public ViewPagerParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set_max_pages(int maxPages) {
        this.maxPages = Math.max(1, maxPages);
        invalidate();
    }

    /**
     * Null removes the background.
     */
    public void setSaved_bitmap(Bitmap bitmap) {
        savedBitmap = bitmap;
        invalidate();
    }

    public void recycleBitmap() {
        if (savedBitmap != null) {
            savedBitmap.recycle();
            savedBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (savedBitmap != null && !savedBitmap.isRecycled() && getWidth() > 0 && getHeight() > 0) {
            final float range = (maxPages - 1) * getWidth();
            final float targetWidth = getWidth() + range / 4;
            final float scale = Math.max(targetWidth / savedBitmap.getWidth(),
                    (float) getHeight() / savedBitmap.getHeight());
            final float bitmapWidth = savedBitmap.getWidth() * scale;
            final float bitmapHeight = savedBitmap.getHeight() * scale;
            final float progress = range > 0 ? Math.max(0, Math.min(1, getScrollX() / range)) : 0;
            final float left = getScrollX() - progress * (bitmapWidth - getWidth());
            final float top = (getHeight() - bitmapHeight) / 2;
            destination.set(left, top, left + bitmapWidth, top + bitmapHeight);
            canvas.drawBitmap(savedBitmap, null, destination, null);
        }
        super.onDraw(canvas);
    }
}
