/*
 * Supplies the alarm screen's pager pages. When this device is the main one there are two pages,
 * the alarm list and the robot list; otherwise there is a single NotMainClientFragment page.
 * recalculateCount re-reads the page count from Preferences, and a change in the count marks all
 * pages for recreation.
 */
package ru.prirelix.ui.alarm;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBarActivity;

import ru.prirelix.R;
import ru.prirelix.ui.FragmentPagerAdapter;
import ru.prirelix.ui.market.RobotListFragment;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;

/**
 * Adapter for the alarm pager
 */
public class AlarmPagerAdapter extends FragmentPagerAdapter {

    private int count;

    /**
     * Returned for every page by getItemPosition; POSITION_NONE makes the ViewPager drop and
     * rebuild its pages.
     */
    private int positionStatus = PagerAdapter.POSITION_UNCHANGED;

    private final Resources resources;

    private final Activity activity;

    private IAlarmTabSetter alarmTabSetter;

    public AlarmPagerAdapter(ActionBarActivity activity, FragmentManager fragmentManager, IAlarmTabSetter alarmTabSetter) {

        super(activity);

        resources = activity.getResources();

        this.activity = activity;

        this.alarmTabSetter = alarmTabSetter;

        // count starts at 0, so this first call always sets POSITION_NONE.
        recalculateCount();

        LogUtils.d(AlarmPagerAdapter.class.getName(), "AlarmPagerAdapter constructor: " + count);
    }

    public void recalculateCount() {

        int newCount;

        Preferences preferences = new Preferences(activity);

        if(!preferences.showNotMainScreen(activity))
            newCount = 2;
        else
            newCount = 1;

        // For example, going from 2 pages to 1 when the device stops being main sets count to 1
        // and POSITION_NONE; an unchanged count keeps the existing pages.
        if (newCount != count) {

            count = newCount;
            positionStatus = PagerAdapter.POSITION_NONE;
        } else
            positionStatus = PagerAdapter.POSITION_UNCHANGED;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return count;
    }

    @Override
    public int getItemPosition(Object object) {

        return positionStatus;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment result;

        Preferences preferences = new Preferences(activity);

        // The preference is read again here, so page 0 matches the current state whenever the
        // pager rebuilds it.
        boolean isMainScreen = !preferences.showNotMainScreen(activity);

        switch (position) {
            case 0:
                // Only the main-screen list gets the tab setter, which lets it switch to page 1
                // after an alarm is created.
                result = isMainScreen ? new AlarmListFragment(alarmTabSetter) : new NotMainClientFragment();
                break;
            case 1:
                result = new RobotListFragment();
                break;
            // Positions outside 0 and 1 return null.
            default:
                result = null;
        }

        return result;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result;
        switch (position) {
            case 0:
                result = resources.getString(R.string.alarm_time);
                break;
            case 1:
                result = resources.getString(R.string.alarm_person);
                break;
            default:
                result = null;
        }
        return result;
    }
}
