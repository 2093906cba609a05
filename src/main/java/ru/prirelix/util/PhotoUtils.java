package ru.prirelix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loading and sizing of photos for the avatar.
 */
public class PhotoUtils {

    /**
     * Size of the uploaded avatar; the server serves it as 100 and 200 px copies.
     */
    public static final int AVATAR_WIDTH = 400;
    public static final int AVATAR_HEIGHT = 400;

    /**
     * Options whose pixels the system may drop under memory pressure and decode again.
     */
    public static BitmapFactory.Options getPurgeableOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    /**
     * Decodes the picture at uri, subsampled to no less than the avatar size to save memory.
     *
     * @return the bitmap, or null when it cannot be read
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            BitmapFactory.Options options = getPurgeableOptions();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= AVATAR_WIDTH
                    && bounds.outHeight / (options.inSampleSize * 2) >= AVATAR_HEIGHT) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.e(PhotoUtils.class.getName(), e);
            return null;
        }
    }

    /**
     * Crops the middle of bitmap to the w:h shape and scales it to w x h. Always returns a new
     * bitmap, so the caller may recycle the source.
     */
    public static Bitmap resize(int w, int h, Bitmap bitmap) {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        Rect src;
        if ((long) srcW * h > (long) srcH * w) {
            int cropW = (int) ((long) srcH * w / h);
            src = new Rect((srcW - cropW) / 2, 0, (srcW - cropW) / 2 + cropW, srcH);
        } else {
            int cropH = (int) ((long) srcW * h / w);
            src = new Rect(0, (srcH - cropH) / 2, srcW, (srcH - cropH) / 2 + cropH);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
