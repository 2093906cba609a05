package ru.prirelix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Builds the blurred avatar background of the profile header.
 */
public class ImageUtils {

    /**
     * Darkening laid over the avatar so the header's white text stays readable.
     */
    private static final int VEIL_COLOR = Color.argb(96, 0, 0, 0);

    /**
     * Combines the avatar with a dark veil into a new bitmap, no wider than the screen. The
     * source is left untouched.
     */
    public static Bitmap combineImages(Context context, Bitmap avatar) {
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        int width = avatar.getWidth();
        int height = avatar.getHeight();
        if (maxWidth > 0 && width > maxWidth) {
            height = Math.max(1, height * maxWidth / width);
            width = maxWidth;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(avatar, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(VEIL_COLOR);
        return result;
    }

    /**
     * Blurs a copy of the bitmap with three box-blur passes each way, which comes close to a
     * Gaussian blur.
     *
     * @return the blurred copy, or null when radius is below 1 or the copy cannot be made
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        if (source == null || radius < 1) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            blurLines(pixels, buffer, w, h, radius, true);
            blurLines(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with the radius pixels on both sides along rows (horizontal) or columns;
     * pixels past the edge repeat the edge pixel.
     */
    private static void blurLines(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + clamp(k, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
