/*
 * Polls a server for how many people are awake, shows the counts, and lets the user place a VoIP
 * call through ZingayaAPI or subscribe to a reminder when nobody is available. Three loaders feed
 * the screen: the live-count loader reschedules itself after each result, the caller-info loader
 * fills phoneId and hash before connecting, and the subscribe loader registers a reminder date.
 * Call progress arrives through the ZingayaAPICallback methods, each of which hops to the UI
 * thread and calls setState. setState updates the call widgets and then renderViews, which
 * recolors and relabels the single action button. State, counts and call timing are kept in the
 * saved bundle across recreation, while the live Call object is parked in a CallHolder fragment.
 */
package ru.prirelix.ui.sleepy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.valvirix.zingaya.Call;
import com.valvirix.zingaya.CallTerminatedException;
import com.valvirix.zingaya.MissingPermissionException;
import com.valvirix.zingaya.NotConnectedToServerException;
import com.valvirix.zingaya.ZingayaAPI;
import com.valvirix.zingaya.ZingayaAPICallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.alarm.GetLiveSleepies;
import ru.prirelix.api.response.LiveResponse;
import ru.prirelix.api.subscribe.SubscribeCommand;
import ru.prirelix.api.subscribe.SubscribeResponse;
import ru.prirelix.api.voip.ZyngayaCallerCommand;
import ru.prirelix.api.voip.ZyngayaCallerResponse;
import ru.prirelix.enu.ZyngayaState;
import ru.prirelix.srv.ZyngayaReminderService;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.FontUtil;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NetworkUtils;
import ru.prirelix.util.StringUtils;

public class SleepyCustomActivity extends APIActivity implements ViewSwitcher.ViewFactory, ZingayaAPICallback {
    /**
     * AQuery helper bound to this activity; the view lookups and updates below go through it.
     */
    AQuery aq;

    /**
     * Created in onResume and shut down in onPause; its worker thread only posts messages to
     * mTimerHandler, so updateTimer runs on the UI thread.
     */
    private ScheduledExecutorService mTimer;
    private Handler mTimerHandler;
    /**
     * Carries the delayed live-count refresh posted by queueRefresh; its callbacks are all removed
     * in onDestroy so no refresh fires after the activity is gone.
     */
    private final Handler refreshHandler = new Handler();

    private ImageSwitcher boyAwakeSwitcher;
    private ImageSwitcher girlAwakeSwitcher;
    /**
     * Latest successful live response; showCall re-renders from it, subscribe reads the next date
     * from it, and it is saved across recreation.
     */
    private LiveResponse lastLiveResponse;
    /**
     * True when the last response has at least one awake boy or girl; hadPeople holds the previous
     * value so renderLiveLayout can detect the change from none to some.
     */
    private boolean hasPeople;
    private boolean hadPeople = false;
    /**
     * Mirrors whether the call panel is shown, so onCreate can restore it after recreation.
     */
    private boolean showCall = false;

    /**
     * current state
     */
    private ZyngayaState state = ZyngayaState.IDLE;

    /**
     * Assigned in onConnectionSuccessful. It is also kept in the CallHolder
     * fragment so restoreCall can get it back.
     */
    Call call = null;

    /**
     * Wall-clock millis when the call reached SPEAKING, or -1 when no call is being timed;
     * updateTimer only writes the label while it is not -1. clearCallViews copies it into
     * oldCallStartTime, which zyngayaDrop uses for the logged call length.
     */
    private long callStartTime = -1;
    private long oldCallStartTime = -1;
    /**
     * phoneId and hash are caller info from the caller loader; getZyngayaCaller resets both, and
     * they must be valid (phoneId > 0, hash non-empty) before a connect or before SIP headers are
     * sent.
     */
    private int phoneId;
    private String hash;


    /**
     * loader for live sleepyes list
     */
    protected LoaderManager.LoaderCallbacks<LiveResponse> liveCallbacks = new LoaderManager.LoaderCallbacks<LiveResponse>() {
        @Override
        public Loader<LiveResponse> onCreateLoader(int i, Bundle bundle) {
            // The title-bar progress shows only while idle, so background polling does not flicker
            // it during a call.
            refreshInProgress(state == ZyngayaState.IDLE);
            return new ThrowableLoader<LiveResponse>(SleepyCustomActivity.this, null) {
                @Override
                public LiveResponse loadData() throws Exception {
                    final GetLiveSleepies cmd = new GetLiveSleepies(SleepyCustomActivity.this);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<LiveResponse> responseLoader, LiveResponse liveResponse) {
            refreshInProgress(false);
            // A null response renders nothing, but the next refresh is still queued below.
            if (liveResponse != null) {
                if (liveResponse.isSuccess()) {
                    renderLiveLayout(liveResponse);
                } else {
                    Toast.makeText(SleepyCustomActivity.this, liveResponse.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
            // The only place that schedules the next poll: this loader finishes, queueRefresh
            // waits, refreshLiveLayout restarts the loader.
            queueRefresh();
        }

        @Override
        public void onLoaderReset(Loader<LiveResponse> responseLoader) {
            refreshInProgress(false);
        }
    };

    /**
     * loader for Zyngaya caller info
     */
    protected LoaderManager.LoaderCallbacks<ZyngayaCallerResponse> zyngayaCallerCallbacks = new LoaderManager.LoaderCallbacks<ZyngayaCallerResponse>() {
        @Override
        public Loader<ZyngayaCallerResponse> onCreateLoader(int i, Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<ZyngayaCallerResponse>(SleepyCustomActivity.this, null) {
                @Override
                public ZyngayaCallerResponse loadData() throws Exception {
                    final ZyngayaCallerCommand cmd = new ZyngayaCallerCommand(SleepyCustomActivity.this);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ZyngayaCallerResponse> responseLoader, ZyngayaCallerResponse callerResponse) {
            refreshInProgress(false);

            if (callerResponse != null) {
                if (callerResponse.isSuccess()) {
                    hash = callerResponse.getHash();
                    phoneId = callerResponse.getPhoneId();

                    // zyngayaCall rechecks isHaveCallerInfo, so a successful response carrying
                    // phoneId 0 or an empty hash only produces a toast.
                    zyngayaCall();

                } else {
                    Toast.makeText(SleepyCustomActivity.this, callerResponse.getFirstError(), Toast.LENGTH_LONG).show();
                }
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<ZyngayaCallerResponse> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * loader for subscribe
     */
    protected LoaderManager.LoaderCallbacks<SubscribeResponse> subscribeCallbacks = new LoaderManager.LoaderCallbacks<SubscribeResponse>() {
        @Override
        public Loader<SubscribeResponse> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<SubscribeResponse>(SleepyCustomActivity.this, null) {
                @Override
                public SubscribeResponse loadData() throws Exception {
                    final Date date = (Date) bundle.getSerializable("date");
                    final SubscribeCommand cmd = new SubscribeCommand(SleepyCustomActivity.this);
                    cmd.setDate(date);
                    cmd.setZyngaya(true);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<SubscribeResponse> responseLoader, SubscribeResponse subscribeResponse) {
            refreshInProgress(false);

            if (subscribeResponse != null) {
                if (subscribeResponse.isSuccess()) {
                    String msg = "Отлично! Ожидайте, мы сообщим, когда настанет время будить";

                    LogUtils.d(SleepyListFragment.class.getName(), "subscribeCallbacks::onLoadFinished: " + subscribeResponse);

                    final ZyngayaReminderService srv = new ZyngayaReminderService(SleepyCustomActivity.this);

                    // A successful response can still report that no subscription was made; only a
                    // subscribed one creates a local reminder, and otherwise the error text
                    // replaces the success message.
                    if (subscribeResponse.isSubscribed()) {
                        srv.createReminder(subscribeResponse);
                    } else {
                        msg = "Ошибка...";
                    }

                    Toast.makeText(SleepyCustomActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SleepyCustomActivity.this, subscribeResponse.getFirstError(), Toast.LENGTH_LONG).show();
                }
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<SubscribeResponse> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("value", state);
        outState.putSerializable("lastLiveResponse", lastLiveResponse);
        outState.putString("hash", hash);
        outState.putInt("phoneId", phoneId);
        outState.putLong("oldCallStartTime", oldCallStartTime);
        outState.putLong("callStartTime", callStartTime);
        outState.putBoolean("hasPeople", hasPeople);
        outState.putBoolean("hadPeople", hadPeople);
        outState.putBoolean("showCall", showCall);
    }

    /**
     * Hands the live Call to the CallHolder fragment in R.id.call_holder so it outlives activity
     * recreation; if that fragment is absent, the call is not stored anywhere.
     */
    final void saveCall(final Call call) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.call_holder);
        if (fragment != null) {
            CallHolder callHolder = (CallHolder) fragment;
            callHolder.setCall(call);
        }
    }

    /**
     * Counterpart of saveCall that reattaches the Call after recreation; call stays unchanged when
     * no holder fragment exists.
     */
    private void restoreCall() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.call_holder);
        if (fragment != null) {
            CallHolder callHolder = (CallHolder) fragment;
            call = callHolder.getCall();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.sleepy_custom_list);
        setTitle(getString(R.string.tabSleepy));

        aq = new AQuery(this);

        configureImageSwitchers();

        if (savedInstanceState != null) {

            // Restore value of members from saved state
            state = (ZyngayaState) savedInstanceState.getSerializable("value");
            lastLiveResponse = (LiveResponse) savedInstanceState.getSerializable("lastLiveResponse");
            hash = savedInstanceState.getString("hash");
            phoneId = savedInstanceState.getInt("phoneId");
            oldCallStartTime = savedInstanceState.getLong("oldCallStartTime");
            callStartTime = savedInstanceState.getLong("callStartTime");
            hasPeople = savedInstanceState.getBoolean("hasPeople");
            hadPeople = savedInstanceState.getBoolean("hadPeople");
            showCall = savedInstanceState.getBoolean("showCall");

            // The view hierarchy is rebuilt on recreation, so panel visibility and the last counts
            // are re-applied from the restored fields.
            showCall(showCall);

            // Any state other than DISCONNECTING or IDLE may still have a call in progress, so the
            // saved Call is reattached; the other two keep call null.
            if (state != ZyngayaState.DISCONNECTING && state != ZyngayaState.IDLE) {
                restoreCall();
            }
        }

        // The toggle's checked state is read after the click, so checked means muted.
        aq.id(R.id.mute_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aq.id(R.id.mute_button).isChecked()) {
                    ZingayaAPI.instance().mute();
                } else {
                    ZingayaAPI.instance().unmute();
                }
            }
        });

        aq.id(R.id.speaker_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZingayaAPI.instance().setSpeakerphoneState(aq.id(R.id.speaker_button).isChecked());
            }
        });

        FontUtil.applyRobotoFont(aq.id(R.id.call_timer).getTextView());
        FontUtil.applyBudaFont(aq.id(R.id.sleepy_custom_icon).getTextView());

        // Makes this activity the ZingayaAPI callback target; each callback handler below wraps
        // its work in runOnUiThread so state changes and view updates happen on the UI thread.
        ZingayaAPI.instance().setCallback(this);

        // If the permission check throws, only a toast is shown and setup continues.
        try {
            ZingayaAPI.instance().setAndroidContext(getApplicationContext());
        } catch (MissingPermissionException e) {
            Toast.makeText(this, "Ошибка инизиализации", Toast.LENGTH_LONG).show();
        }

        setProgressBarIndeterminate(false);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts the first live poll; its result chains every later poll.
        refreshLiveLayout();

        // Only a fresh launch with the "call_on_start" extra fetches caller info, after 500 ms; a
        // recreation has a saved bundle and skips this, so a rotation does not start a second
        // call.
        if (savedInstanceState == null && getIntent().getExtras() != null) {
            if (getIntent().getBooleanExtra("call_on_start", false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getZyngayaCaller();
                    }
                }, 500);
            }
        }

        final ZyngayaReminderService srv = new ZyngayaReminderService(this);

        // Announces the time until the nearest reminder in whole minutes, rounded down but at
        // least 1: a reminder 30 s away shows 1 minute, one 150 s away shows 2 minutes. A reminder
        // that is due or past shows nothing.
        if (srv.getNearReminderDate() != null) {

            final Date curDate = new Date();
            final Date reminderDate = srv.getNearReminderDate();
            final long diff = reminderDate.getTime() - curDate.getTime();

            if (diff > 0) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                if (minutes == 0) {
                    minutes = 1;
                }

                if (minutes > 0) {
                    final String msg = "Сможете разбудить через " + StringUtils.getPluralString((int) minutes, "минуту", "минуты", "минут");

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ticks every 500 ms after a 100 ms start delay; the handler is created here on the UI thread
     * and runs updateTimer for each empty message. onResume calls this on every resume, after
     * onPause has shut the previous executor down.
     */
    private void initializeTimer() {
        mTimerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateTimer();
            }
        };

        mTimer = Executors.newScheduledThreadPool(1);
        mTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mTimerHandler.sendMessage(mTimerHandler.obtainMessage());
            }
        }, 100, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializeTimer();
        renderViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mTimer != null) {
            mTimer.shutdown();
        }
    }

    @Override
    protected void onDestroy() {
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Elapsed millis since SPEAKING, narrowed to int and formatted by DateHelper.timeToStr; with
     * callStartTime at -1 the label is left as clearCallViews set it.
     */
    private void updateTimer() {
        if (callStartTime != -1) {
            final long now = new Date().getTime();
            final int diff = (int) (now - callStartTime);
            final String callLength = DateHelper.timeToStr(diff);
            aq.id(R.id.call_timer).text(callLength);
        }
    }

    /**
     * Both switchers cross-fade between images and use makeView to build their child ImageViews.
     */
    private void configureImageSwitchers() {
        boyAwakeSwitcher = (ImageSwitcher) findViewById(R.id.boy_awake);
        boyAwakeSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        boyAwakeSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        boyAwakeSwitcher.setFactory(this);

        girlAwakeSwitcher = (ImageSwitcher) findViewById(R.id.girl_awake);
        girlAwakeSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        girlAwakeSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        girlAwakeSwitcher.setFactory(this);
    }

    /**
     * ViewSwitcher.ViewFactory hook; ImageSwitcher calls it for each child it needs, each one a
     * centered, wrap-content ImageView.
     */
    @Override
    public View makeView() {
        ImageView iView = new ImageView(this);
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        return iView;
    }

    /**
     * restartLoader discards any previous live request and starts a fresh one under id 1.
     */
    private void refreshLiveLayout() {
        getSupportLoaderManager().restartLoader(1, new Bundle(), liveCallbacks);
    }

    private boolean isWiFiInternet() {
        return NetworkUtils.isConnectedWifi(this);
    }

    /**
     * When this preference is false and there is no Wi-Fi, the action button sends the user to
     * Wi-Fi settings instead of calling.
     */
    private boolean isMobileAllowed() {
        return getPreferences().isOnlyLive3gAllowed();
    }

    /**
     * Request code 1 makes onActivityResult re-render on return, picking up a newly joined
     * network.
     */
    private void openWiFiSettings() {
        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 1);
    }

    /**
     * Stores the response, updates the people flags, images, plural labels and header sections,
     * then calls renderViews so the action button matches the new counts.
     */
    private void renderLiveLayout(LiveResponse response) {

        this.lastLiveResponse = response;
        hasPeople = response.getLiveBoys() + response.getLiveGirls() > 0;

        // vibrate if people appeared while not in a call
        if (!hadPeople && hasPeople) {
            if (state == ZyngayaState.IDLE || state == ZyngayaState.DISCONNECTING) {
                final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    try {
                        v.vibrate(500);
                    } catch (Exception ex) {
                        LogUtils.e(SleepyCustomActivity.class.getName(), ex);
                    }
                }
            }
        }
        // Updated after the check, so consecutive polls that both report people vibrate once:
        // counts 0, 2, 3 vibrate on the second poll only.
        hadPeople = hasPeople;


        boyAwakeSwitcher.setImageResource(getBoyResId(response.getLiveBoys()));
        girlAwakeSwitcher.setImageResource(getGirlResId(response.getLiveGirls()));

        // getPluralString picks one of three word forms by count; a zero count hides the label but
        // keeps its space (INVISIBLE, not GONE).
        aq.id(R.id.boy_awake_txt).text(StringUtils.getPluralString(response.getLiveBoys(), "парень", "парня", "парней")).visibility(response.getLiveBoys() > 0 ? View.VISIBLE : View.INVISIBLE);
        aq.id(R.id.girl_awake_txt).text(StringUtils.getPluralString(response.getLiveGirls(), "девушка", "девушки", "девушек")).visibility(response.getLiveGirls() > 0 ? View.VISIBLE : View.INVISIBLE);

        // Sections 2 and 3 exclude each other: one shows when anyone is awake, the other when
        // nobody is.
        aq.id(R.id.sleepy_list_header_section2).visibility(hasPeople ? View.VISIBLE : View.GONE);
        aq.id(R.id.sleepy_list_header_section3).visibility(!hasPeople ? View.VISIBLE : View.GONE);

        String liveLabel = "Сейчас хотят проснуться";
        if (!hasPeople) {
            liveLabel = "Сейчас некого будить";
        }

        aq.id(R.id.sleepy_header_label).text(liveLabel);

        renderViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            renderViews();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Derives the action button from state, counts, network and subscription info, and rebinds its
     * click listener on each render. The listener keeps isInCall from this render but reads
     * hasPeople and the network state at click time.
     */
    private void renderViews() {
        final boolean isInCall = state == ZyngayaState.SPEAKING || state == ZyngayaState.CALLING || state == ZyngayaState.CONNECTING;

        // In a call the button is red; otherwise green when someone is awake and gray when not.
        // The separator keeps this first color even if the Wi-Fi or subscription rules below
        // change the button.
        int btnBackground = isInCall
                ? R.drawable.btn_red_selector
                : (hasPeople ? R.drawable.btn_green_selector : R.color.gray);
        final int separatorBg = btnBackground;
        int bg = isInCall ? R.color.like_black : R.color.like_white;

        String text = isInCall
                ? "Отбой"
                : (hasPeople ? "Разбудить" : "Некого будить");

        aq.id(R.id.sleepy_custom_icon).visibility(View.GONE);
        aq.id(R.id.sleepy_alert_layout).visibility(View.VISIBLE);
        aq.id(R.id.sleepy_separator).visibility(View.VISIBLE);

        // The alert defaults to the Wi-Fi-required text; with mobile data allowed it switches to
        // the mobile warning, and on Wi-Fi the alert and separator are hidden entirely.
        aq.id(R.id.sleepy_alert).text(R.string.zyngaya_wifi_required);
        boolean noWifi = false;

        // connected via Wi-Fi?
        if (!isWiFiInternet()) {
            // should use mobile?
            if (isMobileAllowed()) {
                aq.id(R.id.sleepy_alert).text(R.string.zyngaya_gsm_alert);
            } else {
                text = "Подключите Wi-Fi";
                btnBackground = R.color.gray;
                noWifi = true;
            }
        } else {

            aq.id(R.id.sleepy_alert_layout).visibility(View.GONE);
            aq.id(R.id.sleepy_separator).visibility(View.GONE);
        }


        // The subscription offer needs nobody awake, no call, and a server request to subscribe.
        // Under 60 s the label counts seconds; otherwise it counts minutes rounded up, so 61 s and
        // 120 s both show 2 minutes.
        if (!hasPeople && !isInCall && lastLiveResponse != null && lastLiveResponse.shouldSubscribe()) {
            // have some time to subscribe?
            // do not allow subscription if no WiFi
            if (lastLiveResponse.getTimeLeft() > 0 && !noWifi) {
                final int timeLeftSec = lastLiveResponse.getTimeLeft();
                if (timeLeftSec < 60) {
                    text = "Разбудить через " + StringUtils.getPluralString(timeLeftSec, "секунду", "секунды", "секунд");
                } else {
                    final int minutesInt = (int) Math.ceil((double) timeLeftSec / 60);
                    text = "Разбудить через " + StringUtils.getPluralString(minutesInt, "минуту", "минуты", "минут");
                }
                btnBackground = R.drawable.btn_green_selector;
            }
        }

        aq.id(R.id.sleepy_separator).background(separatorBg);
        aq.id(R.id.root_record_layout).background(bg);
        aq.id(R.id.bottom_control_bar).background(bg);

        aq
                .id(R.id.live_button)
                .background(btnBackground)
                .text(text).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWiFiInternet() && !isMobileAllowed()) {
                    openWiFiSettings();
                } else if (isInCall) {
                    zyngayaDrop();
                } else if (hasPeople) {
                    getZyngayaCaller();
                } else {
                    subscribe();
                }
            }
        });
    }

    /**
     * Ends the call, or the pending connection when no Call exists yet, then hides the call panel
     * and logs the duration. A CallTerminatedException closes the connection instead, and the
     * finally block sets DISCONNECTING in every case.
     */
    private void zyngayaDrop() {
        LogUtils.d(SleepyCustomActivity.class.getName(), "zyngayaDrop");
        try {
            // call is null while still connecting; closing the connection then keeps the pending
            // connect from placing the call.
            if (this.call != null) {
                this.call.disconnect();
            } else {
                ZingayaAPI.instance().disconnect();
            }
        } catch (CallTerminatedException c) {
            ZingayaAPI.instance().disconnect();
        } finally {
            setState(ZyngayaState.DISCONNECTING);
        }

        call = null;

        showCall(false);

        // setState(DISCONNECTING) has already run clearCallViews, which copied callStartTime into
        // oldCallStartTime, so the duration is measured from the moment SPEAKING began. A call
        // that never reached SPEAKING leaves -1 there and logs no length.
        final long now = new Date().getTime();
        final int diff = oldCallStartTime == -1 ? 0 : (int) (now - oldCallStartTime);
        String s = "";
        if (diff > 0) {
            s = DateHelper.timeToStr(diff);
        }

        final Map<String, String> params = new HashMap<>();
        if (StringUtils.isNotEmpty(s)) {
            params.put("call length", s);
        }
        FlurryAgent.logEvent("zyngaya drop", params);
    }

    /**
     * Only connects and sets CONNECTING. The call object is created in onConnectionSuccessful.
     * Without caller info, nothing changes except a toast.
     */
    private void zyngayaCall() {
        if (!isHaveCallerInfo()) {

            Toast.makeText(this, "Не удалось получить информацию о звонке. Пожалуйста, попробуйте позже.", Toast.LENGTH_LONG).show();

        } else {

            // Setting CONNECTING before connect turns the button into hang-up at once, so
            // zyngayaDrop can cancel while call is still null.
            setState(ZyngayaState.CONNECTING);
            ZingayaAPI.instance().connect();
            showCall(true);

            final Map<String, String> params = new HashMap<>();
            FlurryAgent.logEvent("zyngaya call", params);
        }
    }

    /**
     * Switches between the live stats and the call panel and stores the choice; re-rendering the
     * last live response also re-renders the button.
     */
    private void showCall(boolean visible) {
        showCall = visible;
        aq.id(R.id.live_stats).visibility(visible ? View.GONE : View.VISIBLE);


        aq.id(R.id.live_stats).visibility(visible ? View.GONE : View.VISIBLE);
        aq.id(R.id.sleepy_list_header_section4).visibility(!visible ? View.VISIBLE : View.GONE);

        if (lastLiveResponse != null) {
            renderLiveLayout(lastLiveResponse);
        }

    }

    /**
     * Any positive count maps to the same drawable, and only zero selects the other; the same
     * holds for girls below.
     */
    public int getBoyResId(int boysCount) {
        return boysCount > 0 ? R.drawable.ic_m_1 : R.drawable.ic_m_0;
    }

    public int getGirlResId(int girlsCount) {
        return girlsCount > 0 ? R.drawable.ic_w_1 : R.drawable.ic_w_0;
    }

    /**
     * Starts refresh with time interval
     */
    private void queueRefresh() {
        LogUtils.d(SleepyListActivity.class.getName(), "queueRefresh");
        // Posting on refreshHandler lets onDestroy cancel a pending refresh; getFreqInterval
        // returns seconds, so the delay is 5000 or 15000 ms.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(SleepyListActivity.class.getName(), "queueRefresh: run");
                refreshLiveLayout();
            }
        }, getFreqInterval() * 1000);
    }

    private int getFreqInterval() {
        // Update every 5 sec. on a fast connection and every 15 sec. otherwise
        final int secMultiplier = 5;
        int intervalMultiplier = 1;
        if (!NetworkUtils.isConnectedFast(this)) {
            intervalMultiplier = 3;
        }

        return intervalMultiplier * secMultiplier;
    }

    /**
     * The single entry point for call-state changes: side effects for the new state run first,
     * then the state is stored and renderViews runs with the new value. IDLE and DISCONNECTING
     * both clear the timer and toggles and hide the call panel, and only DISCONNECTING restores
     * the speakerphone state. Any state not listed, such as CONNECTING, only changes the stored
     * state.
     */
    public void setState(final ZyngayaState state) {
        LogUtils.d(SleepyCustomActivity.class.getName(), "setState: " + state);

        switch (state) {
            case IDLE:
                clearCallViews();
                showCallLoader(false);
                showCall(false);
                break;
            case CALLING:
                showCallLoader(true);
                break;
            case SPEAKING:
                showCallLoader(false);
                // The timer starts only when the call is answered, so ringing time is not counted.
                callStartTime = new Date().getTime();
                break;
            case DISCONNECTING:
                clearCallViews();
                showCallLoader(false);
                showCall(false);
                ZingayaAPI.instance().restoreSpeakerphoneState();
                break;
            default:
                break;
        }

        this.state = state;
        renderViews();
    }

    /**
     * Moves the start time into oldCallStartTime before resetting it to -1, which stops
     * updateTimer. The toggles are only unchecked visually; mute and speaker are not changed
     * through ZingayaAPI here.
     */
    private void clearCallViews() {
        oldCallStartTime = callStartTime;
        callStartTime = -1;

        aq.id(R.id.call_timer).text("");
        aq.id(R.id.speaker_button).checked(false);
        aq.id(R.id.mute_button).checked(false);
    }

    /**
     * During CALLING the spinner and its label take the timer's place; otherwise the timer shows.
     */
    private void showCallLoader(boolean visible) {
        aq.id(R.id.pb_loading).visibility(visible ? View.VISIBLE : View.GONE);
        aq.id(R.id.pb_loading_label).visibility(visible ? View.VISIBLE : View.GONE);
        aq.id(R.id.call_timer).visibility(!visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the caller info before requesting it again, so a failed or partial response cannot
     * reuse an earlier phoneId and hash.
     */
    private void getZyngayaCaller() {
        phoneId = 0;
        hash = "";
        getSupportLoaderManager().restartLoader(10, new Bundle(), zyngayaCallerCallbacks);
    }

    /**
     * Both parts are required: phoneId 0, or 7 with an empty hash, gives false.
     */
    private boolean isHaveCallerInfo() {
        return phoneId > 0 && StringUtils.isNotEmpty(hash);
    }

    /**
     * Sends the caller info as SIP headers when starting the call; without a call or caller info
     * it does nothing, and a CallTerminatedException from start goes to the caller.
     */
    final void applySipHeadersAndStart() throws CallTerminatedException {
        if (call != null) {
            if (isHaveCallerInfo()) {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Phone-id", Integer.toString(phoneId));
                headers.put("X-Hash", hash);
                headers.put("X-From", "Android");
                call.start(headers);
            }
        }
    }

    private void subscribe() {
        LogUtils.d(SleepyCustomActivity.class.getName(), "subscribe");
        // nothing to subscribe to until live info is loaded
        if (lastLiveResponse == null) {
            return;
        }
        final Bundle b = new Bundle();
        // The loader reads this value back under the "date" key.
        b.putSerializable("date", lastLiveResponse.getNextDate());
        getSupportLoaderManager().restartLoader(20, b, subscribeCallbacks);
    }

    /**
     * When the connection opens: moves to CALLING, unmutes, applies the speaker toggle, then
     * creates the call, starts it with headers, attaches media and stores it in the holder. Either
     * exception falls back to DISCONNECTING and closes the connection.
     */
    @Override
    public void onConnectionSuccessful() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.CALLING);
                ZingayaAPI.instance().unmute();
                ZingayaAPI.instance().setSpeakerphoneState(aq.id(R.id.speaker_button).isChecked());

                try {
                    call = ZingayaAPI.instance().createCall(getResources().getString(R.string.zingaya_app_id), false);
                    applySipHeadersAndStart();
                    call.attachMedia();
                    saveCall(call);
                } catch (NotConnectedToServerException e) {
                    setState(ZyngayaState.DISCONNECTING);
                    ZingayaAPI.instance().disconnect();
                } catch (CallTerminatedException e1) {
                    setState(ZyngayaState.DISCONNECTING);
                    ZingayaAPI.instance().disconnect();
                }
            }
        });
    }

    /**
     * A closed or failed connection resets to IDLE; the failure reason in onConnectionFailed is
     * not shown.
     */
    @Override
    public void onConnectionClosed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.IDLE);
            }
        });
    }

    @Override
    public void onConnectionFailed(String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.IDLE);
            }
        });
    }

    /**
     * SPEAKING starts the call timer in setState.
     */
    @Override
    public void onCallConnected(Call call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.SPEAKING);
            }
        });
    }

    /**
     * A remote hang-up or a failed call goes to DISCONNECTING and closes the connection; IDLE
     * follows only when onConnectionClosed is delivered.
     */
    @Override
    public void onCallDisconnected(Call call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.DISCONNECTING);
                ZingayaAPI.instance().disconnect();
            }
        });
    }

    @Override
    public void onCallFailed(Call call, int code, String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setState(ZyngayaState.DISCONNECTING);
                ZingayaAPI.instance().disconnect();
            }
        });
    }
}
