package ru.prirelix.ui.records;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import ru.prirelix.R;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagerActivity;
import ru.prirelix.ui.ViewPager;
import ru.prirelix.util.LogUtils;

/**
 * Two tabs: my records (position 0) and my requests (position 1). The requests tab title carries a
 * live count.
 */
public class MyRecordsListActivity extends PagerActivity implements OnItemSelectedListener {

    private ViewPager pager;

    private int tabPosition;
    private TabPageIndicator indicator;

    private MyRecordsPagerAdapter adapter;

    public MyRecordsListActivity() {
        this.tabPosition = 0;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_record_list);
        setTitle(getString(R.string.records_switcher_my));

        if (savedInstanceState != null) {
            // The tab restored here is applied by scheduleSetItem only after the adapter and
            // indicator are attached.
            tabPosition = savedInstanceState.getInt("tabPosition");
        }

        indicator = (TabPageIndicator) findViewById(R.id.tpi_header);
        pager = (ViewPager) findViewById(R.id.vp_pages);

        adapter = new MyRecordsPagerAdapter(
                this,
                getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Page changes reach onPageSelected through the indicator. That keeps tabPosition current
        // for onSaveInstanceState.
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(pager);
        pager.scheduleSetItem(tabPosition);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemSelected(Bundle data) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tabPosition", tabPosition);
    }

    @Override
    protected FragmentProvider getProvider() {
        return adapter;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        tabPosition = position;
        String event = "Switch to ";
        // Position 0 is my records; any other position logs as my requests. The resulting names
        // hold two spaces, as in "Switch to  my records". Changing the strings renames the logged
        // events.
        switch (position) {
            case 0:
                event += " my records";
                break;
            default:
                event += " my requests";
                break;
        }
        FlurryAgent.logEvent(event);
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    /**
     * Redraws the tab titles, which makes getPageTitle re-read the request count from Preferences.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                LogUtils.d(MyRecordsListActivity.class.getName(), "broadcastReceiver: onReceive -> notifyDataSetChanged");
                indicator.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only between onResume and onPause. Count changes broadcast while paused are not
        // received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
