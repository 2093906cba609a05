/*
 * Binds each Alarm to a row of the alarm list: the time, a safety-alarm label, an on/off switch
 * and a day line. The day line is built from either a single date or the weekly frequency. The
 * switch flips the item's active flag in place, redraws the list and then passes the new state to
 * the IAlarmUpdater given at construction, which restores the flag if saving fails. Child views
 * are addressed by their index in getChildViewIds, so update depends on that array's order.
 */
package ru.prirelix.ui.alarm;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.prirelix.R;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.Preferences;

public class AlarmListAdapter extends SingleTypeAdapter<Alarm> {

    /**
     * Receives each user toggle after the item's flag has already been changed locally.
     */
    private IAlarmUpdater alarmUpdater;
    private Activity activity;
    /**
     * Read on every bind to decide whether the switch accepts clicks.
     */
    private Preferences preferences;

    public AlarmListAdapter(Activity activity, List<Alarm> items, IAlarmUpdater updater) {

        super(activity, R.layout.alarm_row_freq);

        setItems(items);
        this.alarmUpdater = updater;

        this.activity = activity;
        preferences = new Preferences(activity);
    }

    @Override
    protected int[] getChildViewIds() {
        // Index order matters: update uses 0 for the safety label, 1 for the time, 2 for the day
        // container and 3 for the switch.
        return new int[]{R.id.freq_alarm_recall, R.id.freq_alarm_time, R.id.freq_alarm_dayinfo,
                R.id.switch_control};
    }

    @Override
    protected void update(final int position, final Alarm item) {

        // Inactive alarms are drawn in gray, and the same color is reused for every text view in
        // the row, including the day labels created below.
        int color = activity.getResources().getColor(item.getIsActive() ? R.color.like_black : R.color.gray);

        // getTime is expected as HH:mm:ss, so the first five characters turn 07:30:00 into 07:30.
        setText(1, item.getTime().substring(0, 5));
        textView(1).setTextColor(color);
        textView(0).setTextColor(color);

        if(item.getSafetyAlarm() != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A fixed date is prepended only so the parser accepts the time, and
                // getSafetyAlarm is treated as minutes. So time 07:30:00 with value 10 yields a
                // label ending in 07:40. A parse failure leaves label 0 unchanged.
                Date alarmTime = sdf.parse("2012-01-01 " + item.getTime());
                Date safetyAlarmTime = new Date(alarmTime.getTime() + item.getSafetyAlarm() * 60 * 1000);
                sdf = new SimpleDateFormat("HH:mm");
                setText(0, "Страховочный в " + sdf.format(safetyAlarmTime));
            }
            catch (ParseException e) {
                //nothing to do
            }
        }
        else {
            // Cleared explicitly because rows are recycled and may still show another alarm's
            // safety label.
            setText(0, "");
        }

        // child view index 3 is the switch control
        final CompoundButton compoundButton = ((CompoundButton)view(3));

        // The switch accepts clicks only when showNotMainScreen is false, the same check the
        // fragment uses before allowing edits.
        compoundButton.setClickable(!preferences.showNotMainScreen(activity));

        // The old listener is removed before setChecked, so binding a recycled row does not report
        // a toggle for the item it showed before.
        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(item.getIsActive());
        compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Skips calls where the checked state already matches the item, so only a real
                // change reaches the updater.
                if (item.getIsActive() != isChecked) {

                    item.setIsActive(isChecked);
                    notifyDataSetChanged();

                    // The item is already flipped at this point; the updater receives the new
                    // state and restores the flag if saving fails.
                    alarmUpdater.setState(item, isChecked);
                }
            }
        });

        // child view index 2 is the day info container
        LinearLayout ll = (LinearLayout) view(2);
        // Emptied on each bind because day labels are added dynamically and the row may be reused.
        ll.removeAllViews();

        if(item.getDate() != null) {
            //show concrete day

            SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd");
            Date date;

            try {
                // A string that does not fit the yy-MM-dd pattern throws, which leaves the day
                // container empty.
                date = df.parse(item.getDate());

                TextView dt = new TextView(ll.getContext());
                String title = DateHelper.beatifyAlarmDate(date);
                dt.setText(title);

                dt.setTextColor(color);

                ll.addView(dt);

            } catch (ParseException e) {
                //nothing to do
            }
        }
        else if (item.getDate() == null) {

            //show frequency
            Set<String> weekDays = item.getFrequency();

            // The grouped cases are checked first, in this order, so only a set that matches none
            // of them is spelled out day by day.
            if(item.isAllDays())
                ll.addView(getTextView(R.string.all_days, ll.getContext(), false, color));

            else if(item.isOnlyHolidayDays())
                ll.addView(getTextView(R.string.holiday_days, ll.getContext(), false, color));

            else if(item.isOnlyWorkingDays())
                ll.addView(getTextView(R.string.working_days, ll.getContext(), false, color));

            else {
                // Days are collected in a fixed Monday-to-Sunday order, whatever the set's
                // iteration order.
                List<Integer> dayResIds = new ArrayList<Integer>();
                if (weekDays.contains("mo"))
                    dayResIds.add(R.string.str_sh_monday);

                if (weekDays.contains("tu"))
                    dayResIds.add(R.string.str_sh_tuesday);

                if (weekDays.contains("we"))
                    dayResIds.add(R.string.str_sh_wednesday);

                if (weekDays.contains("th"))
                    dayResIds.add(R.string.str_sh_thursday);

                if (weekDays.contains("fr"))
                    dayResIds.add(R.string.str_sh_friday);

                if (weekDays.contains("sa"))
                    dayResIds.add(R.string.str_sh_saturday);

                if (weekDays.contains("su"))
                    dayResIds.add(R.string.str_sh_sunday);

                // An empty frequency set adds nothing. For {mo, we, fr} the row shows the repeat
                // label, then the Monday and Wednesday labels each with a trailing comma, then the
                // Friday label without one.
                if (dayResIds.size() > 0) {
                    ll.addView(getTextView(R.string.repeat_days, ll.getContext(), false, color));
                    // index counts from 1, so index < size is true for every day but the last,
                    // which gets no comma.
                    int index = 1;
                    for (Integer integer : dayResIds) {
                        addDayOfWeek(ll, integer, index < dayResIds.size(), color);
                        index ++;
                    }
                }
            }
        }
    }

    private void addDayOfWeek(LinearLayout ll, int res, Boolean showComma, int color) {

        TextView dow = getTextView(res, ll.getContext(), showComma, color);

        ll.addView(dow);
    }

    /**
     * Builds one label for the day container with 5 px of right padding as spacing, the row color
     * and an optional trailing comma.
     */
    private TextView getTextView(int res, Context context, Boolean showComma, int color) {

        TextView textView = new TextView(context);

        textView.setPadding(0, 0, 5, 0);
        textView.setTextColor(color);
        textView.setText(context.getString(res) + (showComma ? "," : ""));

        return textView;
    }
}
