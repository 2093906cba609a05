/*
 * Shows the robot catalogue as a list with a header where the user picks who wakes them (boy,
 * girl, robot), plays robot demo clips, buys robots and sees a banner. Several loaders do the
 * network work: this fragment's own list loader, loader 2 saving the wake setting, loader 1 on the
 * activity fetching the robot in use, loader 4 and loaders numbered from 20 up downloading robot
 * default files, and loader 5 sending a purchase. Downloads and purchases are chained through
 * shared fields. buyRobot stores robotToBuy and its period, the download loader stores the pending
 * file count in downloads, and the FILE_DOWNLOADED receiver counts it down and sends the purchase
 * at zero. One MediaPlayer exists from onStart to onStop, and its callbacks clear robotPlayedDemo
 * and redraw the rows.
 */
package ru.prirelix.ui.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.market.Robot;
import ru.prirelix.api.market.RobotBuyCommand;
import ru.prirelix.api.market.RobotListCommand;
import ru.prirelix.api.market.RobotListResponse;
import ru.prirelix.api.profile.ProfileUpdateSimpleCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.AlarmPersonType;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.ItemListFragment;
import ru.prirelix.ui.ItemListHeader;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

/**
 * Fragment to display a list of robots
 */
public class RobotListFragment extends ItemListFragment<Robot> implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, ViewSwitcher.ViewFactory, IRobotMediaPlayer, ViewPager.OnPageChangeListener {

    /**
     * Set in onAttach from the host activity, which must implement OnItemSelectedListener;
     * onListItemClick hands the chosen robot to it.
     */
    protected OnItemSelectedListener callback;

    /**
     * Robot whose demo the player was last asked to play; null when nothing is playing or
     * preparing. It is saved in onSaveInstanceState, and onStart replays it when it is set.
     */
    private Robot robotPlayedDemo;

    private AQuery aq;
    private ItemListHeader itemListHeader;
    private ImageSwitcher boyAwakeSwitcher;

    private ImageSwitcher girlAwakeSwitcher;

    private ImageSwitcher robotSwitcher;

    /**
     * Icon URL of the robot currently set for the alarm, taken from loader 1's first result.
     */
    private String robotInUseIcon;

    /**
     * Two drawables built from the same icon bitmap: the plain one marks the robot option as on,
     * and the alternate one, at alpha 125 of 255 (about half opacity), marks it as off. Both stay
     * null until the icon finishes loading.
     */
    private BitmapDrawable robotInUseDrawable;
    private BitmapDrawable robotInUseAltDrawable;

    /**
     * Holds the boy, girl and robot wake toggles; restored from saved state or built from the
     * profile in onActivityCreated, and sent to the server by loader 2.
     */
    private WakieConfiguration wakieConfiguration;

    private MediaPlayer mediaPlayer;

    private ProgressDialog progressDialog;

    /**
     * Default files still to be reported by FILE_DOWNLOADED broadcasts. The download loader writes
     * it off the main thread, and the receiver counts it down, both inside a lock on this
     * fragment. downloadRobotDefaults starts nothing while it is above zero.
     */
    private volatile int downloads = 0;

    /**
     * Robot waiting to be bought; buyRobotCallbacks reads it when its loader is created, and the
     * download receiver sends the purchase for it once downloads reaches zero.
     */
    private Robot robotToBuy;

    /**
     * Period passed to buyRobot, kept so the download receiver can send the delayed purchase with
     * the same period.
     */
    private String robotToBuyPeriod;

    /**
     * Loader id for a purchase-time download; it is incremented on every use (20, 21, 22 ...) so
     * each download gets a fresh loader.
     */
    private int specificLoaderId = 20;

    private BannerPagerAdapter adapter;

    /**
     * pagerMoved becomes true only on a user-driven page change; pagerMovedProgrammatically marks
     * the next change as made by code and is cleared after that one change.
     */
    private boolean pagerMoved = false;
    private boolean pagerMovedProgrammatically = false;

    /**
     * Market banners, read from BannerService on first render and then kept; clicked banners are
     * removed from this list.
     */
    private List<Banner> banners = null;

    /**
     * Loader 2 sends the current wake configuration to the profile. On success it copies the
     * chosen person type into the stored profile, reschedules local alarms and fetches the profile
     * again; on failure it shows the server's first error.
     */
    protected LoaderManager.LoaderCallbacks<Response> setSettingCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, Bundle args) {
            return new ThrowableLoader<Response>(getActivity(), null) {

                @Override
                public Response loadData() throws Exception {
                    ProfileUpdateSimpleCommand profileUpdateSimpleCommand = new ProfileUpdateSimpleCommand(getActivity());
                    profileUpdateSimpleCommand.setAlarmPersonType(wakieConfiguration.getPreferencesValue());
                    return profileUpdateSimpleCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            if (response != null) {
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                } else {
                    AlarmPersonType person = wakieConfiguration.getPreferencesValue();
                    // getIndexByValue returns -1 when the type has no index; the stored profile is
                    // then left unchanged.
                    int value = AlarmPersonType.getIndexByValue(person);
                    if (getPreferences().getProfile() != null && value != -1) {
                        Profile profile = getPreferences().getProfile();
                        profile.setPrirelix(value);
                        getPreferences().setProfile(profile);
                    }

                    // Alarms are set up again after the setting changes.
                    AlarmService alarmService = new AlarmService(getActivity());
                    alarmService.updateLocalAlarms();

                    BackgroundService.fetchProfile(getActivity());
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            getActivity().supportInvalidateOptionsMenu();
            // Clears the progress state that buyRobotCallbacks turns on; this loader never turns
            // it on itself.
            refreshInProgress(false);
        }
    };

    protected View.OnClickListener wakieClick = new View.OnClickListener() {

        // Each tap first draws a new random banner, then flips the tapped option, saves it on the
        // server through loader 2 and redraws the header.
        @Override
        public void onClick(View v) {
            renderBanners();

            switch (v.getId()) {
                case R.id.boy_awake:
                    wakieConfiguration.setBoy(!wakieConfiguration.isBoy());
                    break;
                case R.id.girl_awake:
                    wakieConfiguration.setGirl(!wakieConfiguration.isGirl());
                    break;
                case R.id.robot_awake:
                    wakieConfiguration.setRobot(!wakieConfiguration.isRobot());
                    break;
            }
            setSettingValue();
            renderWakiesSection();
        }
    };

    /**
     * The loader takes robotToBuy when it is created, so it must be set before this loader starts.
     * It is cleared on finish and on reset (and by the download receiver once it sends the
     * purchase) so a later download broadcast cannot buy the same robot again.
     */
    protected LoaderManager.LoaderCallbacks<Response> buyRobotCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
            refreshInProgress(true);
            // Captured here on the main thread, so clearing robotToBuy later does not affect this
            // request.
            final Robot robot = robotToBuy;

            return new ThrowableLoader<Response>(getActivity(), null) {

                @Override
                public Response loadData() throws Exception {

                    RobotBuyCommand robotBuyCommand = new RobotBuyCommand(getActivity());

                    robotBuyCommand.setRobotId(robot.getId());
                    // The sale flag is sent only when the robot has a price and that price is
                    // marked as a sale.
                    robotBuyCommand.setSale(robot.getPrice() != null && robot.getPrice().isSale());
                    // The purchase period comes from the bundle built in buyRobotInternal.
                    robotBuyCommand.setPeriod(bundle.getString("value"));

                    return robotBuyCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            if (response != null) {

                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                } else {
                    // Only a successful response opens the dialog, which reloads the list when it
                    // is confirmed.
                    showBoughtDialog();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
            refreshInProgress(false);
            robotToBuy = null;
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            getActivity().supportInvalidateOptionsMenu();
            refreshInProgress(false);
            robotToBuy = null;
        }
    };

    /**
     * Loader 1, run on the activity's loader manager, asks for robots with the "set" filter and
     * treats the first one as the robot in use. It stores that robot in AlarmService, starts a
     * default download when needed, and loads its icon for the robot toggle.
     */
    protected LoaderManager.LoaderCallbacks<RobotListResponse> loadRobotInUseCallbacks = new LoaderManager.LoaderCallbacks<RobotListResponse>() {

        @Override
        public Loader<RobotListResponse> onCreateLoader(int id, Bundle args) {

            return new ThrowableLoader<RobotListResponse>(getActivity(), null) {

                @Override
                public RobotListResponse loadData() throws Exception {

                    RobotListCommand cmd = new RobotListCommand(getActivity());
                    cmd.setFilter("set");
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<RobotListResponse> loader, RobotListResponse response) {
            // Results that arrive while the fragment is hidden are dropped.
            if (response != null && isVisible()) {
                if (response.isSuccess() && response.getRobots().size() > 0) {
                    Robot robot = response.getRobots().iterator().next();

                    AlarmService alarmService = new AlarmService(getActivity());
                    boolean download = false;

                    Robot oldRobot = alarmService.getRobot();

                    // Same robot id but changed call details means the stored defaults no longer
                    // match, so they are downloaded again.
                    if (oldRobot != null && oldRobot.getId() == robot.getId() && !oldRobot.equalsRobotDetails(robot.getCall())) {
                        download = true;
                    }

                    if (oldRobot == null) {
                        download = true;
                    }

                    // The new robot is stored before the check below, so isRobotDefaultsDownloaded
                    // tests the robot that was just received.
                    alarmService.setRobotId(robot.getId());
                    alarmService.setRobot(robot);

                    if (!alarmService.isRobotDefaultsDownloaded(robot)) {
                        download = true;
                    }

                    if (download) {
                        // Defaults are downloaded here only when robot transport is push;
                        // otherwise the flag is ignored.
                        if (preferences.isRobotTransportPush()) {
                            downloadRobotDefaults();
                        }
                    }

                    robotInUseIcon = robot.getIcon();

                    ImageLoader.getInstance().loadImage(robotInUseIcon, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            LogUtils.d(RobotListFragment.class.getName(), "onLoadingStarted");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            LogUtils.d(RobotListFragment.class.getName(), "onLoadingFailed");
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            LogUtils.d(RobotListFragment.class.getName(), "onLoadingComplete");

                            // The callback can come after the fragment is detached; getResources
                            // would then fail, so nothing is drawn.
                            if (isAdded()) {
                                robotInUseDrawable = new BitmapDrawable(getResources(), loadedImage);
                                robotInUseAltDrawable = new BitmapDrawable(getResources(), loadedImage);
                                robotInUseAltDrawable.setAlpha(125);

                                renderRobotImage();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            LogUtils.d(RobotListFragment.class.getName(), "onLoadingCancelled");
                            if (isAdded()) {
                                // A cancelled icon load restarts loader 1, which fetches the robot
                                // and its icon again.
                                loadRobotInUse();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<RobotListResponse> loader) {
        }
    };

    /**
     * On MAIN_CLIENT_CHANGED, starts a default download if the fragment is visible and
     * AlarmService reports that one is needed. It is registered only between onResume and onPause.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(AlarmActivity.class.getName(), "MAIN_CLIENT_CHANGED broadcastReceiver[fragment]: " + getPreferences().isMainClient());

            if (isVisible()) {
                AlarmService alarmService = new AlarmService(getActivity());

                if (alarmService.isRobotDownloadRequired()) {
                    downloadRobotDefaults();
                }
            }
        }
    };

    /**
     * Counts FILE_DOWNLOADED broadcasts against downloads. For example, with 3 files pending, the
     * third broadcast brings the count to 0; the progress dialog is then dismissed and any pending
     * purchase is sent with its stored period.
     */
    BroadcastReceiver fileDownloadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // value is only logged; reason decides whether an error is shown.
                boolean value = intent.getExtras().getBoolean("value");
                int reason = intent.getExtras().getInt("reason");
                // Takes the same lock as the download loader, so a broadcast that arrives before
                // the count is stored waits for it. The count never goes below zero, so extra
                // broadcasts do nothing.
                synchronized (RobotListFragment.this) {
                    if (downloads > 0) {
                        downloads--;
                    }
                }
                LogUtils.d(RobotFragment.class.getName(), "onReceive: value = " + value + ", reason = " + reason + ", downloads = " + downloads);

                // A reason above zero is a failure code; running out of space gets its own
                // message, and other codes are shown as a number.
                if (reason > 0) {
                    String msg;

                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                        msg = "Недостаточно места для сохранения данных!";

                    } else {
                        msg = "Ошибка с кодом: " + reason;
                    }
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }

                // A zero count also ends the wait when one file has failed, so a purchase is still
                // sent after a failed download.
                if (downloads == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (robotToBuy != null) {
                        buyRobotInternal(robotToBuyPeriod);
                        robotToBuy = null;
                    }
                }
            }
        }
    };

    /**
     * Download of robot default files, used for the robot in use (loader 4, us.local false) and
     * for a robot being bought (loaders from 20, us.local true). It shows a blocking progress
     * dialog and then keeps the loader busy for a fixed minute.
     */
    protected LoaderManager.LoaderCallbacks<Response> defaultsCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {

            LogUtils.d(RobotListFragment.class.getName(), "defaultsCallbacks: onCreateLoader");

            // The dialog is stored in the field so the download receiver can dismiss it and set it
            // to null when the count reaches zero.
            progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.loading_robot_defaults));
            progressDialog.show();

            Utils.flurryLogEvent(getActivity(), "lrobots_start_content_downloaded_main", new HashMap<String, String>());

            return new ThrowableLoader<Response>(getActivity(), null) {

                @Override
                public Response loadData() throws Exception {
                    // true selects robotToBuy as the robot to download, false selects the robot
                    // AlarmService holds.
                    boolean loadSpecificRobot = bundle.getBoolean("us.local", false);

                    AlarmService alarmService = new AlarmService(getActivity());

                    LogUtils.d(RobotListFragment.class.getName(), "defaultsCallbacks loadData(): loadSpecificRobot = " + loadSpecificRobot + ", downloads = " + downloads + ", robot = " + (loadSpecificRobot ? robotToBuy : alarmService.getRobot()));

                    // Runs off the main thread. The return value becomes the number of
                    // FILE_DOWNLOADED broadcasts to wait for.
                    // The receiver takes the same lock, so a download that reports before the
                    // count is stored waits for it.
                    synchronized (RobotListFragment.this) {
                        downloads = alarmService.downloadRobotDefaults(loadSpecificRobot ? robotToBuy : alarmService.getRobot());
                    }

                    // wait at least 60 seconds
                    Thread.sleep(60 * 1000);

                    // After the wait, a pending purchase is dropped, so the receiver sends it only
                    // if every file reported within that minute.
                    robotToBuy = null;

                    return null;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {

            LogUtils.d(RobotListFragment.class.getName(), "defaultsCallbacks onLoadFinished");
            // The dialog is still set only if the receiver has not cleared it, meaning the files
            // did not all report before the wait ended, so an error toast is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();

                Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
            }

            robotToBuy = null;
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {

            LogUtils.d(RobotListFragment.class.getName(), "defaultsCallbacks onLoaderReset");
            if (progressDialog != null) {
                progressDialog.dismiss();

                Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
            }

            robotToBuy = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the list header is added later in configureList.
        View v = inflater.inflate(R.layout.robot_item_list, null);
        return v;
    }

    /**
     * Looks in the list header first (the drawer's banner row shares the id banner) and falls back
     * to the activity.
     */
    private View findViewById(int id) {
        // A null itemListHeader means the header is not built yet, so the lookup goes straight to
        // the activity.
        View result = itemListHeader == null ? null : itemListHeader.getHeaderView().findViewById(id);

        if (result == null) {
            result = getActivity().findViewById(id);
        }

        return result;
    }

    /**
     * Each of the three wake toggles gets fade in and fade out animations and this fragment as its
     * view factory; the casts require the found views to be ImageSwitchers.
     */
    private void configureImageSwitchers() {
        boyAwakeSwitcher = (ImageSwitcher) findViewById(R.id.boy_awake);
        boyAwakeSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        boyAwakeSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        boyAwakeSwitcher.setFactory(this);

        girlAwakeSwitcher = (ImageSwitcher) findViewById(R.id.girl_awake);
        girlAwakeSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        girlAwakeSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        girlAwakeSwitcher.setFactory(this);

        robotSwitcher = (ImageSwitcher) findViewById(R.id.robot_awake);
        robotSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        robotSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        robotSwitcher.setFactory(this);
    }

    /**
     * restartLoader cancels a save still in flight, so quick repeated taps end with the latest
     * configuration being sent.
     */
    private void setSettingValue() {
        getLoaderManager().restartLoader(2, new Bundle(), setSettingCallbacks);
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(getActivity());
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        return i;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity.
            this.callback = (OnItemSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the profile, so toggles the user changed are kept across
        // recreation.
        if (savedInstanceState != null) {
            robotPlayedDemo = (Robot) savedInstanceState.getSerializable("robotPlayedDemo");
            wakieConfiguration = (WakieConfiguration) savedInstanceState.getSerializable("wakieConfiguration");

        } else {
            Preferences pref = getPreferences();

            // Sex defaults to 1 when there is no profile yet.
            int sex = 1;

            if (pref.getProfile() != null) {
                sex = pref.getProfile().getSex();
            }

            wakieConfiguration = new WakieConfiguration(sex);

            if (pref.getProfile() != null) {
                wakieConfiguration.initialize(pref.getProfile().getPrirelix());
            }
        }

        // Runs after the configuration exists, because the click and render code depends on both.
        configureImageSwitchers();
    }

    /**
     * Shows one banner picked at random: the cached list is shuffled on each call and its first
     * entry is displayed. Nothing changes when the list is empty. A click removes the banner both
     * from BannerService and from the cached list, reports the action, and opens the banner's
     * intent when there is one.
     */
    private void renderBanners() {
        final BannerService service = new BannerService(getActivity());

        if (banners == null) {
            banners = service.getMarketBanners();
        }

        if (banners.size() > 0) {
            Collections.shuffle(banners);

            final Banner banner = banners.get(0);

            ImageView imageView = (ImageView) findViewById(R.id.banner);
            ImageLoader.getInstance().displayImage(banner.getImageUrl(), imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BannerService service = new BannerService(getActivity());
                    service.removeBanner(banner);

                    // Removing it from the cached list also keeps it out of later shuffles in this
                    // fragment.
                    banners.remove(banner);

                    BackgroundService.bannerShowed(getActivity(), banner.getId(), BannerResultAction.ACTION);

                    Intent intent = ActivityHelper.getBannerIntent(getActivity(), banner);

                    if (intent != null) {
                        getActivity().startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public void onPageSelected(int i) {

        // Every selection is reported to the banner adapter, whether the user or code moved the
        // pager.
        adapter.showed(i);

        // интерактивное переключение баннера
        if (!pagerMovedProgrammatically) {
            pagerMoved = true;
        }

        pagerMovedProgrammatically = false;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onStop() {
        super.onStop();

        // The player exists only while the fragment is started; onStart creates a new one.
        releaseMediaPlayer();

        robotPlayedDemo = null;
    }

    @Override
    public void onDestroyView() {
        // The adapter is cleared before the base class destroys the view.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected void configureList(Activity activity, ListView listView) {

        // Single choice mode keeps the selected robot checked in two-pane layouts; onListItemClick
        // sets the checked row.
        if (isTwoPane()) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        super.configureList(activity, listView);

        // The header is created after the base configuration and bound to the current list
        // adapter; aq then targets views inside that header.
        itemListHeader = new ItemListHeader(getActivity(), R.layout.robot_list_header);
        itemListHeader.setList(getListAdapter());

        aq = new AQuery(itemListHeader.getHeaderView());
    }

    @Override
    protected void showList() {
        super.showList();

        // hide "choose robot"-label if list is empty
        if (items.size() == 0) {
            aq.id(R.id.choose_robot).visibility(View.GONE);
        }

        configureWakies();
        renderWakiesSection();

    }

    private void configureWakies() {
        aq.id(R.id.boy_awake).clicked(wakieClick);
        aq.id(R.id.girl_awake).clicked(wakieClick);
        aq.id(R.id.robot_awake).clicked(wakieClick);
    }

    /**
     * Redraws the header from wakieConfiguration; the boy and girl images and texts come from it,
     * and the robot image comes from the drawables loaded in loadRobotInUseCallbacks.
     */
    private void renderWakiesSection() {
        boyAwakeSwitcher.setImageResource(wakieConfiguration.getBoyResId());

        girlAwakeSwitcher.setImageResource(wakieConfiguration.getGirlResId());

        aq.id(R.id.boy_awake_txt).text(wakieConfiguration.getBoyText());
        aq.id(R.id.boy_awake_txt).textColor(getResources().getColor(wakieConfiguration.getBoyTextColor()));

        aq.id(R.id.girl_awake_txt).text(wakieConfiguration.getGirlText());
        aq.id(R.id.girl_awake_txt).textColor(getResources().getColor(wakieConfiguration.getGirlTextColor()));

        aq.id(R.id.robot_awake_txt).text(wakieConfiguration.getRobotText());

        renderRobotImage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case R.id.add:
                suggest();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void suggest() {
        Intent intent = new Intent(getActivity(), SuggestIdeaActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Inflates only into an empty menu, so the items are not added twice when the menu already
        // holds entries.
        if (optionsMenu.size() == 0) {
            inflater.inflate(R.menu.robot_list, optionsMenu);
        }
    }

    private void notifyDataSetChanged() {
        // The list adapter wraps the robot adapter, so the inner SingleTypeAdapter is taken out
        // before asking it to redraw.
        SingleTypeAdapter<Robot> adapter = (SingleTypeAdapter<Robot>) getListAdapter().getWrappedAdapter();

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isRobotPlaying(Robot robot) {
        // Playing means the demo robot has the same id as the given robot and the player reports
        // playback.
        return robotPlayedDemo != null && robotPlayedDemo.getId() == robot.getId() && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isRobotPreparing(Robot robot) {
        // Preparing means the same robot is selected but the player is not playing yet, as while
        // prepareAsync is pending.
        return robotPlayedDemo != null && robotPlayedDemo.getId() == robot.getId() && mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    @Override
    public void buyRobot(Robot robot, String period) {

        AlarmService alarmService = new AlarmService(getActivity());

        // Stored before either branch, because the delayed path and buyRobotCallbacks both read
        // these fields.
        robotToBuy = robot;
        robotToBuyPeriod = period;

        Map<String, String> flurryParameters = new HashMap<String, String>();
        flurryParameters.put("Robot", robot.getTitle());
        flurryParameters.put("Period", period);

        FlurryAgent.logEvent("Buy robot from the list", flurryParameters);

        if (getPreferences().isRobotTransportPush() && !getPreferences().isDisableMainClient()) {

            if (!alarmService.isRobotDefaultsDownloaded(robot)) {

                LogUtils.d(RobotListFragment.class.getName(), "buyRobot: download required for robot = " + robot);

                loadSpecificRobotDefaults();

                return;
            }
        }

        buyRobotInternal(period);
    }

    private void loadSpecificRobotDefaults() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("us.local", true);

        // A new id on every call makes restartLoader create a fresh loader each time, so the
        // current robotToBuy is read again.
        getLoaderManager().restartLoader(specificLoaderId++, bundle, defaultsCallbacks);
    }

    private void buyRobotInternal(String period) {
        Bundle bundle = new Bundle();
        bundle.putString("value", period);

        // The robot itself is not in the bundle; buyRobotCallbacks reads it from robotToBuy when
        // the loader is created.
        getLoaderManager().restartLoader(5, bundle, buyRobotCallbacks);
    }

    /**
     * After a purchase request, OK reloads the list, which then shows the pending payment. The
     * list is a tab of the alarm screen, so nothing is closed.
     */
    private void showBoughtDialog() {
        AlertDialog.Builder ad;

        ad = new AlertDialog.Builder(getActivity());

        ad.setTitle("Вам отправлено смс");

        ad.setMessage("Ответьте на него, чтобы завершить покупку робота");

        ad.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list reload shows the robot's new payment status, which also starts the
                // periodic refresh in onLoadFinished.
                forceRefresh();
            }
        });

        ad.show();
    }

    @Override
    public void playDemo(Robot robot) {
        if (StringUtils.isNotEmpty(robot.getDemo())) {
            if (mediaPlayer != null) {
                try {
                    boolean stop = robotPlayedDemo != null && robotPlayedDemo.getId() == robot.getId();

                    if (mediaPlayer.isPlaying()) {
                        FlurryAgent.logEvent("Stop previous demo robot from the list");
                        mediaPlayer.stop();

                        robotPlayedDemo = null;
                        notifyDataSetChanged();

                        // second push for the same robot should just stop playback
                        if (stop) {
                            return;
                        }
                    }

                    Map<String, String> flurryParameters = new HashMap<String, String>();
                    flurryParameters.put("Name", robot.getTitle());

                    FlurryAgent.logEvent("Start demo robot from the list", flurryParameters);

                    // reset returns the player to its idle state, which setDataSource requires
                    // after an earlier stop or preparation.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(robot.getDemo());
                    mediaPlayer.prepareAsync();

                    // Set after prepareAsync, so the rows redrawn next report this robot as
                    // preparing until onPrepared starts playback.
                    robotPlayedDemo = robot;

                    notifyDataSetChanged();

                } catch (Exception e) {
                    LogUtils.d(RobotListFragment.class.getName(), e);
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Click handlers are attached again here as well as in showList.
        configureWakies();

        loadRobotInUse();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);

        // A demo saved in the instance state is started again on the new player.
        if (robotPlayedDemo != null) {
            playDemo(robotPlayedDemo);
        }

        Preferences pref = getPreferences();

        // The alarm_only_robot module hides the boy and girl options and shows the only-robot
        // notice instead.
        for (String s : pref.getModules()) {
            if (s.equals("alarm_only_robot")) {
                showOnlyRobotsWarning();
            }
        }
    }

    private void showOnlyRobotsWarning() {
        aq.id(R.id.only_robot_layout).visibility(View.VISIBLE);
        aq.id(R.id.boy_layout).visibility(View.GONE);
        aq.id(R.id.boy_awake_txt).visibility(View.GONE);
        aq.id(R.id.girl_layout).visibility(View.GONE);
        aq.id(R.id.girl_awake_txt).visibility(View.GONE);
    }

    private void loadRobotInUse() {
        LogUtils.d(RobotListFragment.class.getName(), "loadRobotInUse");
        // Uses the activity's loader manager rather than the fragment's, with id 1.
        getActivity().getSupportLoaderManager().restartLoader(1, new Bundle(), loadRobotInUseCallbacks);
    }

    private void downloadRobotDefaults() {

        LogUtils.d(RobotListFragment.class.getName(), "downloadRobotDefaults downloads = " + downloads);

        // Only one default download runs at a time: while files are pending, new requests are
        // skipped.
        if (downloads == 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("us.local", false);

            getLoaderManager().restartLoader(4, bundle, defaultsCallbacks);
        }
    }

    private void renderRobotImage() {
        LogUtils.d(RobotListFragment.class.getName(), "renderRobotImage");
        // Before the icon loads, both drawables are null and the switcher is given no image.
        robotSwitcher.setImageDrawable(wakieConfiguration.isRobot() ? robotInUseDrawable : robotInUseAltDrawable);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        boolean result;

        // Only buffering start and end are handled; each redraws the rows and returns true, and
        // all other info codes return false.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                LogUtils.d(RobotListFragment.class.getName(), "onInfo: buffering " + (what == MediaPlayer.MEDIA_INFO_BUFFERING_START ? "start" : "end") + ", extra = " + extra);

                notifyDataSetChanged();

                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Only partial buffering is logged.
        if (percent < 100) {
            LogUtils.d(RobotListFragment.class.getName(), "onBufferingUpdate percent: " + percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.d(RobotListFragment.class.getName(), "onCompletion");
        // Clearing the demo lets the rows show that nothing is playing.
        robotPlayedDemo = null;

        notifyDataSetChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(RobotListFragment.class.getName(), "onError");

        // Returning false below makes MediaPlayer also call onCompletion, which clears the same
        // state again.
        robotPlayedDemo = null;

        notifyDataSetChanged();

        String errorReason;

        // Only a timeout gets its own text; every other code shares one message.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorReason = "Тайм аут";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            default:
                errorReason = "Ошибка загрузки записи";
        }

        Toast.makeText(getActivity(), errorReason, Toast.LENGTH_LONG).show();

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        LogUtils.d(RobotListFragment.class.getName(), "onPrepared");

        // The player may have been released before preparation finished, so it is checked first.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

        notifyDataSetChanged();
    }

    private void releaseMediaPlayer() {
        // Stopping only when playing avoids an illegal state call; the field is set to null so
        // later playDemo and onPrepared calls skip the player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<Robot> createAdapter(final List<Robot> items) {
        // The adapter receives this fragment as its IRobotMediaPlayer, so rows can ask about demo
        // state and trigger demos and purchases.
        return new RobotListAdapter(getActivity(), items, this);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        Robot robot = (Robot) list.getItemAtPosition(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("robot", robot);
        bundle.putString("type", "robot");
        bundle.putInt("position", position);

        if (isTwoPane()) {
            getListView().setItemChecked(position, true);
        }

        callback.onItemSelected(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 100 with an OK result reloads the list.
                case 100:
                    forceRefresh();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows are redrawn on return so the demo state matches the player.
        if (items.size() > 0) {
            notifyDataSetChanged();
        }

        // Both receivers are registered only while the fragment is resumed, so download broadcasts
        // sent while it is paused are not counted.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileDownloadedBroadcastReceiver, new IntentFilter(BroadcastEvent.FILE_DOWNLOADED.getAction()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));

        // Picks a new random banner on every resume.
        renderBanners();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileDownloadedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public Loader<List<Robot>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader<List<Robot>>(getActivity(), items) {
            @Override
            public List<Robot> loadData() throws Exception {
                List<Robot> robots;

                // A detached fragment yields an empty list instead of running the command.
                if (getActivity() != null) {
                    RobotListCommand command = new RobotListCommand(getActivity());

                    robots = command.getResponse().getRobots();

                } else {
                    robots = Collections.emptyList();
                }

                return robots;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Robot>> loader, List<Robot> items) {
        super.onLoadFinished(loader, items);

        // Any robot with a payment status schedules one more refresh; each reload checks again, so
        // the list is refreshed about every 15 seconds until no payment status remains.
        for (Robot robot : items) {
            if (robot.getPaymentStatus() != null) {
                queueRefresh();
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onActivityCreated.
        outState.putSerializable("robotPlayedDemo", robotPlayedDemo);
        outState.putSerializable("wakieConfiguration", wakieConfiguration);
    }

    private void queueRefresh() {
        LogUtils.d(RobotListFragment.class.getName(), "queueRefresh");

        // Skipped when the fragment is detached or hidden; the Handler posts the refresh 15000 ms
        // later on the thread that calls this method.
        if (getActivity() != null && isVisible()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(RobotListFragment.class.getName(), "queueRefresh: run");

                    forceRefresh();
                }
            }, 1000 * 15);
        }
    }
}
