/*
 * Stand-in for the glow-pad widget library's GlowPadView (net.ixraren.ui.GlowPadBackport), which no registry serves.
 * A small touch widget: a handle in the centre and three targets (0 = right, green, answer; 1 = up, gray;
 * 2 = left, red, decline). Dragging the handle onto a target and releasing triggers it; releasing elsewhere
 * sends the handle back. ping() sends a pulse ring out of the handle. Sends nothing anywhere.
 */
package net.ixraren.ui.GlowPadBackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private static final int NO_HANDLE = 0;
    private static final int CENTER_HANDLE = 1;
    /**
     * This stub has exactly three fixed targets with hardwired colours and places. The glow-pad
     * library takes its targets from the view's target drawable attributes, so their number, looks
     * and places come from the layout.
     */
    private static final int[] TARGET_COLORS = {0xFF43A047, 0xFF9E9E9E, 0xFFE53935};
    private static final long RETURN_DURATION = 200;
    private static final long PING_DURATION = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnTriggerListener onTriggerListener;
    private boolean grabbed;
    private int activeTarget = -1;
    // handle position relative to the centre
    private float handleX;
    private float handleY;
    // the return-to-centre animation starts from here
    private float returnFromX;
    private float returnFromY;
    private long returnStart = -1;
    private long pingStart = -1;

    public GlowPadView(Context context) {
        this(context, null);
    }

    /**
     * Only the superclass sees attrs here. The library reads its drawables, radii and other styled
     * attributes from them, while this stub takes no setting from the layout.
     */
    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    /**
     * Puts the handle back in the centre, gliding there when animate is true.
     */
    public void reset(boolean animate) {
        grabbed = false;
        activeTarget = -1;
        returnFromX = handleX;
        returnFromY = handleY;
        handleX = 0;
        handleY = 0;
        returnStart = animate ? SystemClock.uptimeMillis() : -1;
        invalidate();
    }

    public void ping() {
        pingStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stub always asks for a fixed 280 dp square. The library works out its size from its
        // drawables and ring radius.
        final int size = (int) (280 * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float handleRadius() {
        return 32 * density;
    }

    private float targetRadius() {
        return 28 * density;
    }

    private float ringRadius() {
        return Math.max(Math.min(getWidth(), getHeight()) / 2f - targetRadius() - 4 * density, handleRadius() + targetRadius());
    }

    private float targetX(int target) {
        return target == 0 ? ringRadius() : target == 2 ? -ringRadius() : 0;
    }

    private float targetY(int target) {
        return target == 1 ? -ringRadius() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        boolean animating = false;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, ringRadius(), paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < TARGET_COLORS.length; i++) {
            paint.setColor(TARGET_COLORS[i]);
            paint.setAlpha(i == activeTarget || !grabbed ? 255 : 160);
            canvas.drawCircle(cx + targetX(i), cy + targetY(i), targetRadius() * (i == activeTarget ? 1.2f : 1f), paint);
        }

        float hx = handleX;
        float hy = handleY;
        if (returnStart >= 0) {
            final float t = Math.min(1f, (now - returnStart) / (float) RETURN_DURATION);
            final float back = 1f - Ease.Quad.easeOut.getInterpolation(t);
            hx = returnFromX * back;
            hy = returnFromY * back;
            if (t < 1f) {
                animating = true;
            } else {
                returnStart = -1;
            }
        }

        if (pingStart >= 0) {
            final float t = Math.min(1f, (now - pingStart) / (float) PING_DURATION);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (255 * (1f - t)));
            canvas.drawCircle(cx, cy, handleRadius() + (ringRadius() - handleRadius()) * Ease.Quad.easeOut.getInterpolation(t), paint);
            if (t < 1f) {
                animating = true;
            } else {
                pingStart = -1;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(grabbed ? 0xFFE0E0E0 : 0xFFFFFFFF);
        canvas.drawCircle(cx + hx, cy + hy, handleRadius(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF757575);
        canvas.drawCircle(cx + hx, cy + hy, handleRadius(), paint);

        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX() - getWidth() / 2f;
        final float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.hypot(x, y) > handleRadius()) {
                    return false;
                }
                grabbed = true;
                returnStart = -1;
                moveHandle(x, y);
                if (onTriggerListener != null) {
                    onTriggerListener.onGrabbed(this, CENTER_HANDLE);
                    onTriggerListener.onGrabbedStateChange(this, CENTER_HANDLE);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbed) {
                    moveHandle(x, y);
                }
                return grabbed;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!grabbed) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveHandle(x, y);
                }
                release();
                return true;
            default:
                return grabbed;
        }
    }

    /**
     * Follows the finger, kept within the ring, and marks the target the handle is over.
     */
    private void moveHandle(float x, float y) {
        final float distance = (float) Math.hypot(x, y);
        final float scale = distance > ringRadius() ? ringRadius() / distance : 1f;
        handleX = x * scale;
        handleY = y * scale;
        activeTarget = -1;
        for (int i = 0; i < TARGET_COLORS.length; i++) {
            if (Math.hypot(handleX - targetX(i), handleY - targetY(i)) <= targetRadius() + handleRadius() / 2) {
                activeTarget = i;
            }
        }
        invalidate();
    }

    private void release() {
        final int target = activeTarget;
        grabbed = false;
        if (target >= 0) {
            // the handle rests on the target until the listener resets the pad
            handleX = targetX(target);
            handleY = targetY(target);
            invalidate();
        } else {
            reset(true);
        }
        if (onTriggerListener != null) {
            if (target >= 0) {
                onTriggerListener.onTrigger(this, target);
            }
            onTriggerListener.onReleased(this, CENTER_HANDLE);
            onTriggerListener.onGrabbedStateChange(this, NO_HANDLE);
            if (target >= 0) {
                // The stub calls onFinishFinalAnimation at once, right after onTrigger. The
                // library calls it only when its finishing animation has ended.
                onTriggerListener.onFinishFinalAnimation();
            }
        }
    }
}
