/*
 * Draws a two-colour ring chart of two counts into a new square bitmap whose side comes from a
 * dimension resource. Drawing happens in unit coordinates scaled up to that size, starting at
 * twelve o'clock and going clockwise.
 */
package ru.prirelix.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prirelix.R;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.ViewUtils;

public class ProfileCanvasUtil {

    /**
     * Each call allocates a new ARGB bitmap, which the caller then holds.
     */
    public static Bitmap createPie(Context context, int woken, int waked) {
        LogUtils.d(ProfileCanvasUtil.class.getName(), "createPie: first = " + woken + ", second = " + waked);
        int pieSizePx = context.getResources().getDimensionPixelSize(R.dimen.profile_pie_size);
        Bitmap res = Bitmap.createBitmap(pieSizePx, pieSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        RectF rectF = new RectF(0, 0, 1, 1);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // The scale lets every shape below use fractions of the bitmap side.
        canvas.scale(pieSizePx, pieSizePx);
        Paint whitePaint = new Paint();
        whitePaint.setColor(context.getResources().getColor(R.color.white));
        whitePaint.setAntiAlias(true);

        // With both counts zero the whole disk is white, and the division below is never reached.
        if (woken == 0 && waked == 0) {
            canvas.drawArc(rectF, -90, 360, true, whitePaint);
        } else {
            Paint wokenPaint = new Paint();
            wokenPaint.setColor(context.getResources().getColor(R.color.profile_total_woken_by_color));
            wokenPaint.setAntiAlias(true);

            Paint wakedPaint = new Paint();
            wakedPaint.setColor(context.getResources().getColor(R.color.profile_total_waked_color));
            wakedPaint.setAntiAlias(true);
            int answerTotal = woken + waked;
            float firstQuestionPersentage = (float)woken / (float)answerTotal;
            // Casting truncates: woken 2, waked 5 gives 0.2857 × 360 = 102 degrees.
            int firstQuestionDegree = (int)(360.0f * firstQuestionPersentage);
            canvas.drawArc(rectF, -90, firstQuestionDegree, true, wokenPaint);
            // This slice starts where the first ended and sweeps the remainder, so after
            // truncation the two still cover the full circle.
            canvas.drawArc(rectF, firstQuestionDegree - 90, 360 - firstQuestionDegree, true, wakedPaint);

            // white inner disk leaves only a thin coloured ring
            RectF innerOval = new RectF(0.05f, 0.05f, 0.95f, 0.95f);
            canvas.drawArc(innerOval, -90, 360, true, whitePaint);
        }

        // This undoes the scale saved earlier.
        canvas.restore();
        return res;
    }
}
