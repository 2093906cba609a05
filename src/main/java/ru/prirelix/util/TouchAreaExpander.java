/*
 * Enlarges the touch area of a small view by extraPadding pixels on each side, installing a
 * TouchDelegate on a larger view. The caller fills the three package-private fields before run is
 * called.
 */
package ru.prirelix.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

final class TouchAreaExpander implements Runnable {

    View smallView;
    View bigView;
    int extraPadding;

    @Override
    public void run() {
        // getHitRect gives bounds in the coordinates of smallView's parent, so bigView must be
        // that parent for the enlarged area to line up. The bounds are only meaningful after
        // layout.
        Rect rect = new Rect();
        smallView.getHitRect(rect);
        rect.top -= extraPadding;
        rect.left -= extraPadding;
        rect.right += extraPadding;
        rect.bottom += extraPadding;
        // Example: a 40x40 view at (10,10) with padding 8 becomes the area (2,2) to (58,58). Any
        // delegate bigView already had is replaced.
        bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
    }
}
