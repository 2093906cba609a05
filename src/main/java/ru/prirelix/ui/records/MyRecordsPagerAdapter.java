package ru.prirelix.ui.records;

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
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.ui.FragmentPagerAdapter;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;

/**
 * Two fixed pages. Positions must agree across getCount, getItem, getPageTitle and
 * MyRecordsListActivity.onPageSelected.
 */
public class MyRecordsPagerAdapter extends FragmentPagerAdapter {

    private final Resources resources;
    private final Activity activity;

    public MyRecordsPagerAdapter(final ActionBarActivity parent, final FragmentManager fm) {
        super(parent);
        resources = parent.getResources();
        activity = parent;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(final int position) {
        RecordsListFragment f = new RecordsListFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        switch (position) {
            case 0:
                // My
                args.putSerializable("enumeration", RecordSelector.MY);
                break;
            case 1:
                // My request
                args.putSerializable("enumeration", RecordSelector.MY_REQUEST);
                break;
            default:
                // Positions outside 0 and 1 yield no fragment.
                f = null;
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        CharSequence s;
        switch (position) {
            case 0:
                // My
                s = resources.getString(R.string.records_tab);
                break;
            case 1:
                // My request
                String title = resources.getString(R.string.records_switcher_my_request);
                // Read on every call, so redrawing the indicator picks up a new count without
                // rebuilding the adapter.
                int cnt = new Preferences(activity.getApplicationContext()).getMyRequestsCount();
                if (cnt > 0) {
                    // A positive count is drawn with blue.
                    s = StringUtils.createSpannableString(title, cnt, activity.getResources().getColor(R.color.blue));
                } else {
                    SpannableString spannable = new SpannableString(title);
                    // With no pending requests the whole title is greyed out.
                    spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray)), 0,
                            title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s = spannable;
                }
                break;
            default:
                s = null;
                break;
        }
        return s;
    }
}
