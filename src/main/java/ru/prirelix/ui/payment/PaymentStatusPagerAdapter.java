/*
 * Supplies the payment screen's two pages: a summary fragment and a records list restricted to
 * unpaid records. Tab titles come from string resources. The details title is recomputed from the
 * database on each request and is drawn gray when no unpaid records remain.
 */
package ru.prirelix.ui.payment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import ru.prirelix.R;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.ui.FragmentPagerAdapter;
import ru.prirelix.ui.records.RecordsListFragment;
import ru.prirelix.utils.DB;

public class PaymentStatusPagerAdapter extends FragmentPagerAdapter {
    private final Resources resources;
    private final Activity activity;
    
    public PaymentStatusPagerAdapter(
            ActionBarActivity activity, FragmentManager fm) {
        super(activity);
        resources = activity.getResources();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions other than 0 and 1 return null; getCount keeps the pager to those two.
        switch (position) {
        case 0:
            fragment = new SummaryFragment();
            break;
        case 1:
            RecordsListFragment recordsListFragment = new RecordsListFragment();
            Bundle args = new Bundle();
            // The list fragment reads its filter from the "enumeration" argument, and NOT_PAID
            // limits it to unpaid records.
            args.putSerializable("enumeration", RecordSelector.NOT_PAID);
            recordsListFragment.setArguments(args);
            fragment = recordsListFragment;
            break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        switch (position) {
        case 0:
            title = resources.getString(R.string.payment_sms_title);
            break;
        case 1:
            // The database is queried each time a title is requested, so a refresh of the
            // indicator picks up a changed unpaid count.
            DB db = new DB(activity);
            String str = resources.getString(R.string.payment_details);
            if (db.getUnpaidRecordsNumber() == 0) {
                SpannableString styledText = new SpannableString(str);
                title = styledText;
                // The gray span covers the whole title, from index 0 to its length.
                styledText.setSpan(
                        new ForegroundColorSpan(resources.getColor(R.color.gray)),
                        0, str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                title = str;
            }
            break;
        }
        return title;
    }

}
