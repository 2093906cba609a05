/*
 * Loads two bundled typefaces from the application's assets on first use and applies them to text
 * views. Each Typeface is kept in a static field, so later calls reuse that one object instead of
 * reading the asset again.
 */
package ru.prirelix.util;

import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import ru.prirelix.PrirelixApplication;

public class FontUtil {

    /**
     * Null until getBudaTypeface first runs. The same holds for robotoTypeface and
     * getRobotoTypeface.
     */
    private static Typeface budTypeface;
    private static Typeface robotoTypeface;

    /**
     * The first call requires PrirelixApplication.getInstance() to be available.
     */
    public static Typeface getBudaTypeface() {
        if (budTypeface == null) {
            budTypeface = Typeface.createFromAsset(PrirelixApplication.getInstance().getAssets(), "fonts/budfont.ttf");
        }
        return budTypeface;
    }

    public static Typeface getRobotoTypeface() {
        if (robotoTypeface == null) {
            robotoTypeface = Typeface.createFromAsset(PrirelixApplication.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
        }
        return robotoTypeface;
    }

    public static void applyBudaFont(TextView tv) {
        tv.setTypeface(getBudaTypeface());
    }

    /**
     * Button extends TextView, so this overload does exactly what the TextView one does.
     */
    public static void applyBudaFont(Button tv) {
        tv.setTypeface(getBudaTypeface());
    }
    public static void applyRobotoFont(TextView tv) {
        tv.setTypeface(getRobotoTypeface());
    }
}
