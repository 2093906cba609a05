package ru.prirelix.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager whose page can be chosen before its first layout: scheduleSetItem applies the page once
 * the pending layout has run.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(final int item) {
        setCurrentItem(item, false);
    }

    public void scheduleSetItem(final int item) {
        post(new Runnable() {
            @Override
            public void run() {
                setItem(item);
            }
        });
    }
}
