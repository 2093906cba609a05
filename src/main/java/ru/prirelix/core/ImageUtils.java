/*
 * Resizes bitmaps for notifications, taking the target size from the platform's large-icon
 * dimension resources.
 */
package ru.prirelix.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Scales bitmap to the size of a notification's large icon.
     */
    public static Bitmap createScaledBitmapForNotification(Context context, Bitmap bitmap) {
        Resources res = context.getResources();
        int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Filtering is on so the resized icon is smoothed. Aspect ratio is not kept, so a source
        // of another shape is stretched to the icon's width and height.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
