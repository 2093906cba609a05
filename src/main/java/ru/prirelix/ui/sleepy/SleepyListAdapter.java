/*
 * Binds each Sleepy to a list row showing a 24-hour time, girl and boy counts with icons, a
 * coloured bar whose width and colour follow the subscriber count, a status label and an optional
 * day header. The update method reaches child views by their index in the array from
 * getChildViewIds, so that array's order is what the binding relies on.
 */
package ru.prirelix.ui.sleepy;

import android.app.Activity;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Sleepy;
import ru.prirelix.util.StringUtils;

/**
 * Класс представляющий
 * из себя ListAdapter для объектов {@link Sleepy sleepy}.
 */
public class SleepyListAdapter extends SingleTypeAdapter<Sleepy> {
    /**
     * Kept for reading colours, dimensions and strings while binding rows.
     */
    private Activity activity;

    public SleepyListAdapter(Activity activity, List<Sleepy> items) {
        super(activity, R.layout.sleepy_row_new);
        this.activity = activity;
        setItems(items);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.github.kevinsawicki.wishlist.SingleTypeAdapter#getChildViewIds()
     */
    @Override
    protected int[] getChildViewIds() {
        // Indices used in update: 0 time, 1 bar, 2 status label, 3 girl count, 4 boy count, 5 girl
        // icon, 6 boy icon, 7 header layout, 8 day text; reordering this array breaks the binding.
        return new int[] { R.id.time, R.id.isSubscribed, R.id.sub_state,
                R.id.girls_count, R.id.boys_count, R.id.icon_girl,
                R.id.icon_boy, R.id.header_layout, R.id.sleepy_day };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.github.kevinsawicki.wishlist.SingleTypeAdapter#update(int,
     * java.lang.Object)
     */
    @Override
    protected void update(int position, Sleepy item) {
        CharSequence time = DateFormat.format(
                "kk:mm",
                item.getDate());
        setText(0, time);

        int girls_count = item.getGirls();
        int boys_count = item.getBoys();

        TextView girlsCount = textView(3);
        TextView boysCount = textView(4);

        if (girls_count > 0) {
            girlsCount.setVisibility(View.VISIBLE);
            girlsCount.setText(String.valueOf(girls_count));

            view(5).setVisibility(View.VISIBLE);
        } else {
            girlsCount.setVisibility(View.INVISIBLE);
            view(5).setVisibility(View.INVISIBLE);
        }

        if (boys_count > 0) {
            boysCount.setVisibility(View.VISIBLE);
            boysCount.setText(String.valueOf(boys_count));

            view(6).setVisibility(View.VISIBLE);
        } else {
            boysCount.setVisibility(View.INVISIBLE);
            view(6).setVisibility(View.INVISIBLE);
        }

        View imgView = view(1);

        // Clamped to 5..100, so the bar is never narrower than 5% nor wider than full; for
        // example, 0 subscribers gives 5 and 250 gives 100.
        float fillFactor = item.getSubscribers();
        if (fillFactor < 5) {
            fillFactor = 5;
        } else if (fillFactor > 100) {
            fillFactor = 100;
        }
        // Computed before the subscribed case overrides fillFactor, so it only affects the colour
        // of unsubscribed rows.
        float unfilledPercent = 100 - fillFactor;

        int color;
        if (item.isSubscribed()) {
            // A subscribed row always draws a full-width bar in the fixed subscribed colour, and
            // its label depends on the prime flag.
            fillFactor = 100;
            color = activity.getResources().getColor(R.color.sleepy_sub);
            if (item.isIsPrime()) {
                textView(2)
                        .setText(activity.getString(R.string.on_subscirbe));
            } else{
            	textView(2).setText(activity.getString(R.string.on_insure));
            }
        } else {
            // Fewer subscribers push the colour further from the base. For example, fill 100 gives
            // unfilledPercent 0 and rgb(97,179,0). Fill 5 gives unfilledPercent 95 and about
            // rgb(222,233,0). Within this range, the % 255 never wraps.
            float red = 97 + 1.32f * unfilledPercent;
            float green = 179 + 0.57f * unfilledPercent;
            float blue = 0 + 0f * unfilledPercent;
            color = Color.argb(255, (int) (red % 255f), (int) (green % 255f),
                    (int) (blue % 255f));
            // The label is cleared when there are no savers, because a reused row view may still
            // show text from an earlier item.
            if (item.getSubscribersSavers() > 0) {
                textView(2).setText("+" + String.valueOf(item.getSubscribersSavers()));
            } else {
                textView(2).setText("");
            }
        }

        imgView.setBackgroundColor(color);

        int barWidth = activity.getResources().getDimensionPixelSize(
                R.dimen.bar_width);
        final int znamenatel = 100;
        // Example: a bar_width of 200 px and fillFactor 37 give 200 / 100 * 37 = 74 px.
        int width = (int) (((float) barWidth) / znamenatel * fillFactor);

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) imgView
                .getLayoutParams();
        // Layout params are only reassigned when the width actually changes.
        if (lParams.width != width) {
            lParams.width = width;
            imgView.setLayoutParams(lParams);
        }

        setText(8, item.getHeader());

        // The header layout is hidden when the header text is empty and shown otherwise.
        view(7).setVisibility(
                StringUtils.isEmpty(item.getHeader()) ? View.GONE : View.VISIBLE);

    }

}
