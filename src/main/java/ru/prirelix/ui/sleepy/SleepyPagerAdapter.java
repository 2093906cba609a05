/*
 * Supplies the three tabs: hot time, free, and my subscriptions. Each tab is a SleepyListFragment
 * created lazily and cached, and it carries its selector under "enumeration", which
 * SleepyListFragment.onCreate reads. The third tab's title shows the subscription count from the
 * controller, which SleepyListFragment updates after each MY load. That title is blue when the
 * count is positive and grey otherwise.
 */
package ru.prirelix.ui.sleepy;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import ru.prirelix.R;
import ru.prirelix.enu.SleepySelector;
import ru.prirelix.ui.FragmentPagerAdapter;
import ru.prirelix.util.StringUtils;

public class SleepyPagerAdapter extends FragmentPagerAdapter {
    private final Resources resources;
    private  ISleepyController sleepyController;
    private Activity activity;
    private SleepyListFragment hotTimeFragment;
    private SleepyListFragment freeFragment;
    private SleepyListFragment myFragment;

    public SleepyPagerAdapter(ActionBarActivity activity, FragmentManager manager) {
        super(activity);
        this.resources = activity.getResources();
        // The activity must implement ISleepyController, or this cast throws ClassCastException.
        this.sleepyController =(ISleepyController) activity;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        // Positions 0 to 2 match the cases in getItem and getPageTitle.
        return 3;
    }
    public SleepyListFragment getHotTimeFragment(){
        // The fragment is built only on the first call, so later calls return the same instance
        // and setArguments runs only once, before it is attached.
        if (hotTimeFragment==null){
            hotTimeFragment = new SleepyListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("enumeration", SleepySelector.HOTTIME);
            hotTimeFragment.setArguments(bundle);
        }
        return hotTimeFragment;
    }
    public SleepyListFragment getFreeFragment(){
        if (freeFragment==null){
            freeFragment = new SleepyListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("enumeration", SleepySelector.FREE);
            freeFragment.setArguments(bundle);
        }
        return freeFragment;
    }
    public SleepyListFragment getMyFragment(){
        if (myFragment==null){
            myFragment = new SleepyListFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("enumeration", SleepySelector.MY);
            myFragment.setArguments(bundle);
        }
        return myFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 2 returns null.
        SleepyListFragment fragment = null;
        switch (position){
            case 0:
                fragment =getHotTimeFragment();
                break;
            case 1:
                fragment = getFreeFragment();
                break;
            case 2:
                fragment = getMyFragment();
                break;
        }
        return fragment;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        switch (position){
            case 0:
                title =resources.getString(R.string.sleepy_switcher);
                break;
            case 1:
                title =resources.getString(R.string.sleepy_switcher_free);
                break;
            case 2:
                String suffix = resources.getString(R.string.sleepy_reminder);
                // The count is the value most recently passed to setSubscriptionsCount, so the
                // title changes only when it is read again.
                int subscriptionsCount = this.sleepyController.getSubscriptionsCount();
                if (subscriptionsCount >0){
                    // For a positive count, passes the label, the count and the blue colour to
                    // StringUtils.createSpannableString.
                    title = StringUtils.createSpannableString(suffix, subscriptionsCount, activity.getResources().getColor(R.color.blue));
                } else {
                    SpannableString spanString = new SpannableString(suffix);
                    // For zero or a negative count, the whole label is coloured grey over its full
                    // length.
                    spanString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.gray)), 0, suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title = spanString;
                }
                break;
        }
        return title;
    }
}
