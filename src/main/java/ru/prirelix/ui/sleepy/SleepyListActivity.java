/*
 * Hosts a tabbed pager of sleepy lists plus a panel counting live boys and girls. Each resume
 * starts a live-data load through loader id 1, and every finished load posts the next one 15
 * seconds later on a Handler; onStop cancels the pending post. Tapping the panel asks for
 * confirmation, then loader id 2 sends a subscribe request and reports the result in a toast. The
 * tab position and subscriptions count are saved across re-creation, broadcasts show or hide a
 * tutorial overlay, and fragments call refreshLists to reload the tabs other than their own.
 */
package ru.prirelix.ui.sleepy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import ru.prirelix.R;
import ru.prirelix.api.alarm.GetLiveSleepies;
import ru.prirelix.api.response.LiveResponse;
import ru.prirelix.api.response.SubscribeLiveResponse;
import ru.prirelix.api.subscribe.SubscribeLiveCommand;
import ru.prirelix.enu.SleepySelector;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagerActivity;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.ViewPager;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.TutorialHelper;

/**
 * Активити со вкладками списков будильников
 * и панелью живых спящих.
 */
public class SleepyListActivity extends PagerActivity implements
        OnItemSelectedListener, ISleepyController {
    /**
     * Tab strip bound to the pager in onCreate; its notifyDataSetChanged is called whenever the
     * lists or the subscriptions count change.
     */
    TabPageIndicator indicator;

    ViewPager pager;

    RelativeLayout liveLayout;

    /**
     * Built in onCreate; it also serves as the FragmentProvider for the base class and exposes the
     * My, Free and HotTime fragments, any of which may be null.
     */
    private SleepyPagerAdapter adapter;

    /**
     * Set by fragments through the controller interface, written out in onSaveInstanceState and
     * read back in onCreate.
     */
    private int subscriptionsCount;

    /**
     * True when preferences allow only live mode; then the live panel stays hidden and the
     * activity does not report itself as the root.
     */
    private boolean useZyngaya() {
        return getPreferences().isOnlyLive();
    }

    /**
     * Номер текущей вкладки.
     */
    private int tabPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        LogUtils.d(SleepyListActivity.class.getName(), "onCreate");

        setContentView(R.layout.sleepy_list);

        setTitle(getString(R.string.tabSleepy));

        // With saved state, the tab and count come back from the same keys onSaveInstanceState
        // writes; on a fresh start the count stays 0.
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("tabPosition");
            subscriptionsCount = savedInstanceState
                    .getInt("subscriptionsCount");
        }
        else
        { // По умолчанию открываем вторую вкладку
            tabPosition = 1;
        }

        // Registered here and unregistered only in onDestroy, so tutorial broadcasts are handled
        // for the whole life of the activity, including while it is stopped.
        IntentFilter filter = new IntentFilter("ru.prirelix.action.SHOWTUTORIAL");
        filter.addAction("ru.prirelix.action.HIDETUTORIAL");
        registerReceiver(tutorialReceiver, filter);

        liveLayout = (RelativeLayout) findViewById(R.id.live_sleepies_layout);
        indicator = (TabPageIndicator) findViewById(R.id.tpi_header);
        pager = (ViewPager) findViewById(R.id.vp_pages);

        adapter = new SleepyPagerAdapter(this, getSupportFragmentManager());

        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive instead of destroying
        // their fragments.
        pager.setOffscreenPageLimit(3);

        // The indicator installs itself as the pager's page-change listener in setViewPager and
        // forwards events to this listener, which is how onPageSelected keeps tabPosition current.
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(pager);

        // Uses the restored or default tabPosition, so re-creation returns to the last selected
        // tab.
        pager.scheduleSetItem(tabPosition);

        liveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLiveSubscribeDialog();
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The "No" button only closes the dialog; "Yes" starts the subscribe loader.
     */
    private void showLiveSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.liveSubscribeTitle));

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        subscribeLive();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onItemSelected(Bundle args) {
        // Selection from the lists is only logged here.
        LogUtils.d(getTag(), "onItemSelected" + args);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("tabPosition", tabPosition);
        outState.putInt("subscriptionsCount", subscriptionsCount);

    }

    @Override
    protected FragmentProvider getProvider() {
        return adapter;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Keeps tabPosition in step with the visible page so onSaveInstanceState saves the right
        // tab.
        this.tabPosition = position;
    }

    @Override
    protected boolean isRootActivity() {
        return !useZyngaya();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh live load; its completion queues the next one, which restarts
        // the polling that onStop cancelled.
        refreshLiveLayout();
    }

    private void refreshLiveLayout() {
        // restartLoader with the fixed id 1 drops any running load of that id and starts a new
        // one, so each call makes a new request rather than reusing an old result; the empty
        // Bundle is ignored by onCreateLoader.
        getSupportLoaderManager().restartLoader(1, new Bundle(),
                liveCallbacks);
    }

    private void subscribeLive() {
        LogUtils.d(SleepyListActivity.class.getName(), "liveSubscribe");
        // Id 2 is separate from the live loader's id 1, so a subscribe request and a live poll do
        // not restart each other.
        getSupportLoaderManager().restartLoader(2, new Bundle(),
                subscribeLiveCallbacks);
    }

    /**
     * Загрузка данных о живых спящих.
     */
    protected LoaderManager.LoaderCallbacks<LiveResponse> liveCallbacks = new LoaderManager.LoaderCallbacks<LiveResponse>() {

        @Override
        public Loader<LiveResponse> onCreateLoader(int id, Bundle arg1) {
            // Progress turns on when a load is created and off again in onLoadFinished or
            // onLoaderReset.
            refreshInProgress(true);

            return new ThrowableLoader<LiveResponse>(SleepyListActivity.this, null) {
                @Override
                public LiveResponse loadData() throws Exception {
                    final GetLiveSleepies cmd = new GetLiveSleepies(
                            SleepyListActivity.this);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<LiveResponse> arg0,
                LiveResponse response) {
            refreshInProgress(false);
            // A null response leaves the panel as it was; an unsuccessful one hides it.
            if (response != null) {
                if (response.isSuccess()) {
                    renderLiveLayout(response);
                } else {
                    liveLayout.setVisibility(View.GONE);
                }
            }
            // The next poll is queued whatever the outcome, including a null response.
            queueRefresh();
        }

        @Override
        public void onLoaderReset(Loader<LiveResponse> arg0) {
            refreshInProgress(false);
        }
    };

    protected LoaderManager.LoaderCallbacks<SubscribeLiveResponse> subscribeLiveCallbacks = new LoaderManager.LoaderCallbacks<SubscribeLiveResponse>() {

        @Override
        public Loader<SubscribeLiveResponse> onCreateLoader(int id, Bundle arg1) {
            refreshInProgress(true);

            return new ThrowableLoader<SubscribeLiveResponse>(
                    SleepyListActivity.this, null) {
                @Override
                public SubscribeLiveResponse loadData() throws Exception {
                    final SubscribeLiveCommand cmd = new SubscribeLiveCommand(
                            SleepyListActivity.this);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<SubscribeLiveResponse> arg0,
                SubscribeLiveResponse response) {
            refreshInProgress(false);
            if (response != null) {
                if (response.isSuccess()) {
                    String s;
                    // The backup flag picks which confirmation text is shown; a failed response
                    // shows its first error instead.
                    if (response.isBackup()) {
                        s = "Будьте готовы, если кого-то не разбудят – Будя перезвонит вам.";
                    } else {
                        s = "В течении нескольких минут вам поступит звонок.";
                    }
                    Toast.makeText(SleepyListActivity.this, s,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SleepyListActivity.this,
                            response.getFirstError(), Toast.LENGTH_LONG).show();
                }
                // The options menu is rebuilt after any non-null response; with a null response
                // there is no toast and no rebuild.
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<SubscribeLiveResponse> arg0) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Example: 0 boys and 2 girls makes the panel visible, hides the boy count and icon, and shows
     * "2" next to the girl icon. In only-live mode the panel is always GONE, but the counts are
     * still filled in.
     */
    private void renderLiveLayout(LiveResponse response) {
        liveLayout.getVisibility();
        int newVisibility;
        if (response.getLiveBoys() + response.getLiveGirls() > 0) {
            newVisibility = View.VISIBLE;
        } else {
            newVisibility = View.GONE;
        }
        if (useZyngaya()) {
            newVisibility = View.GONE;
        }
        liveLayout.setVisibility(newVisibility);

        TextView boysCount = (TextView) findViewById(R.id.boys_count);
        ImageView boysIcon = (ImageView) findViewById(R.id.icon_boy);
        TextView girlsCount = (TextView) findViewById(R.id.girls_count);
        ImageView girlsIcon = (ImageView) findViewById(R.id.icon_girl);
        if (response.getLiveBoys() > 0) {
            boysCount.setText(String.valueOf(response.getLiveBoys()));
            boysCount.setVisibility(View.VISIBLE);
            boysIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the views' space in the layout.
            boysCount.setVisibility(View.INVISIBLE);
            boysIcon.setVisibility(View.INVISIBLE);
        }
        if (response.getLiveGirls() > 0) {
            girlsCount.setText(String.valueOf(response.getLiveGirls()));
            girlsCount.setVisibility(View.VISIBLE);
            girlsIcon.setVisibility(View.VISIBLE);
        } else {
            girlsCount.setVisibility(View.INVISIBLE);
            girlsIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Через 15 секунд снова запрашивает
     * данные о живых спящих.
     */
    private void queueRefresh() {
        // Removing any pending run before posting keeps at most one refresh queued, so a
        // resume-triggered load and an earlier scheduled one do not turn into two polling chains.
        LogUtils.d(SleepyListActivity.class.getName(), "queueRefresh");
        // The Handler is created with the activity on the main thread, so the refresh runs there.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 15000);
    }

    private final Handler refreshHandler = new Handler();

    /**
     * Restarts loader 1, whose completion calls queueRefresh again; this closes the 15-second
     * polling loop.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            LogUtils.d(SleepyListActivity.class.getName(), "queueRefresh: run");
            refreshLiveLayout();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the polling loop while the activity is not visible; onResume starts it again.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Обновляет списки всех вкладок, кроме указанной.
     */
    @Override
    public void refreshLists(SleepySelector ssExclude) {
        // Example: with ssExclude FREE, the My and HotTime fragments reload and Free does not;
        // with null, all three reload. Fragments that do not exist yet are skipped.
        if (adapter != null) {
            LogUtils.d(SleepyListActivity.class.getName(), "refreshLists: call indicator.notifyDataSetChanged");
            indicator.notifyDataSetChanged();
            if (adapter.getMyFragment() != null
                    && ssExclude != SleepySelector.MY) {
                adapter.getMyFragment().forceRefresh();
            }
            if (adapter.getFreeFragment() != null
                    && ssExclude != SleepySelector.FREE) {
                adapter.getFreeFragment().forceRefresh();
            }
            if (adapter.getHotTimeFragment() != null
                    && ssExclude != SleepySelector.HOTTIME) {
                adapter.getHotTimeFragment().forceRefresh();
            }
        }
    }

    @Override
    public void setSubscriptionsCount(int subscriptionsCount) {
        this.subscriptionsCount = subscriptionsCount;
        // Redraws the tab strip once the new count is stored.
        indicator.notifyDataSetChanged();
    }

    @Override
    public int getSubscriptionsCount() {
        return subscriptionsCount;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(tutorialReceiver);
    }

    private BroadcastReceiver tutorialReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(SleepyListActivity.class.getName(), "tutorialReceiver onReceive: " + intent);
            // Each action is checked separately with contains, so one broadcast could both show
            // and hide the overlay if its action matched both.
            if (intent.getAction().contains("ru.prirelix.action.SHOWTUTORIAL")) {
                showTutorial();
            }

            if (intent.getAction().contains("ru.prirelix.action.HIDETUTORIAL")) {
                hideTutorial();
            }
        }

    };

    /**
     * The overlay button opens the tutorial screen built by TutorialHelper.
     */
    private View.OnClickListener mOnTutorialClick = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(TutorialHelper.getTutorialIntent(SleepyListActivity.this));
        }
    };

    /**
     * Fills in the overlay's text and button each time before showing it; hideTutorial only sets
     * it to GONE and leaves the text as it is.
     */
    private void showTutorial() {
        final RelativeLayout tutorialLayer = (RelativeLayout) findViewById(R.id.tutorial_layer);
        final TextView tutorialText = (TextView) tutorialLayer
                .findViewById(R.id.tutorial_text);
        tutorialText.setText(R.string.tutorial_wakeup_text);
        final Button btn = ((Button) tutorialLayer
                .findViewById(R.id.tutorial_button));
        btn.setText(R.string.tutorial_wakeup_button);
        btn.setOnClickListener(mOnTutorialClick);
        tutorialLayer.setVisibility(View.VISIBLE);
    }

    private void hideTutorial() {
        final RelativeLayout tutorialLayer = (RelativeLayout) findViewById(R.id.tutorial_layer);
        tutorialLayer.setVisibility(View.GONE);
    }
}
