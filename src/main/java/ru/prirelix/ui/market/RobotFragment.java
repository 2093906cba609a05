/*
 * Shows one robot's detail screen with its description, ratings, period prices and a streamed
 * demo, and offers buy, set, vote and share actions. The robot comes from the "robot" argument, or
 * from a network load when only "target.id" is given, and both paths draw it through showValues
 * and renderButtons. Set and buy can be delayed: when push transport is on, the main client is
 * enabled and the robot's defaults are not stored yet, a defaults loader starts downloads and
 * stores how many there are in downloads. The FILE_DOWNLOADED receiver counts them down and, at
 * zero, resumes the recorded Action. Network calls run in ThrowableLoader subclasses under fixed
 * loader ids, and their callbacks update robot and redraw.
 */
package ru.prirelix.ui.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.PremiumErrorHandler;
import ru.prirelix.api.market.PriceContainer;
import ru.prirelix.api.market.Robot;
import ru.prirelix.api.market.RobotBuyCommand;
import ru.prirelix.api.market.RobotGetCommand;
import ru.prirelix.api.market.RobotListResponse;
import ru.prirelix.api.market.RobotSetCommand;
import ru.prirelix.api.market.RobotVoteCommand;
import ru.prirelix.api.market.RobotVoteResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.FontUtil;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

/**
 * The fragment is itself every MediaPlayer listener, so all player events come back to this
 * instance and drive the play icon through notifyDataSetChanged.
 */
public class RobotFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    /**
     * Robot on display; the load callback replaces it, and the vote, set and buy loaders read its
     * id on their background threads.
     */
    private Robot robot;
    /**
     * Set when a demo starts preparing and cleared on stop, completion, error or onStop; a
     * non-null value with a player that is not playing means preparing. It is saved across
     * recreation.
     */
    private Robot robotPlayedDemo;
    private AQuery aq;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    /**
     * The operation to resume once defaults downloads finish; it stays null until set or buy is
     * first requested.
     */
    private Action action;
    private RadioGroup radioGroup;
    /**
     * Count of file-downloaded broadcasts still expected; written by the defaults loader thread
     * and decremented by the receiver, both under the lock on this fragment.
     */
    private int downloads = 0;
    /**
     * Failed downloads in the current batch; a non-zero value stops the pending action from
     * resuming and is reset when the batch ends.
     */
    private int errors = 0;
    private LinearLayout bottomGradientLayout;
    private ScrollView sv;
    private ImageView robotCover;
    private PremiumErrorHandler errorHandler;

    private int[] layoutIds = {
            R.id.robot_subscribe_week_layout,
            R.id.robot_subscribe_day_layout,
            R.id.robot_subscribe_month_layout,
    };

    /**
     * Shared by the rate button and the own-rating layout; showValues removes it from the
     * own-rating layout when voting is not allowed.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showRateDialog();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.robot_fragment, container, false);
        aq = new AQuery(view);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // The second buy button opens the period chooser instead of buying straight away.
        aq.id(R.id.buy_2_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyPopup();
            }
        });
        aq.id(R.id.buy_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = radioGroup.getCheckedRadioButtonId();
                LogUtils.d(RobotFragment.class.getName(), "radio id: " + id);
                radioGroup.check(R.id.robot_subscribe_month);
                String per = "month";
                switch(radioGroup.getCheckedRadioButtonId()) {
                    case R.id.robot_subscribe_week: per = "week"; break;
                    case R.id.robot_subscribe_day: per = "day"; break;
                }
                // Logs the purchase with the robot title and period, then buyRobot reads the
                // period again from the radio group.
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("Name", robot.getTitle());
                eventParams.put("Period", per);
                FlurryAgent.logEvent("Buy robot", eventParams);
                buyRobot();
            }
        });
        aq.id(R.id.set_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(RobotFragment.class.getName(), "set button clicked");
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("Name", robot.getTitle());
                FlurryAgent.logEvent("Set robot", eventParams);
                setRobot();
            }
        });
        aq.id(R.id.play_layout).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        aq.id(R.id.my_rating_layout).clicked(rateClickListener);
        aq.id(R.id.rate_button).clicked(rateClickListener);
        return view;
    }

    /**
     * Lets the user pick a period from a list; the choice travels to buyRobotInternal only through
     * the checked radio button.
     */
    private void showBuyPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Выберите период");
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setItems(Utils.getTitles(getActivity(), robot), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Maps the list position to a radio button: 0 is day, 1 is week, anything else is
                // month; for example, picking position 1 checks week, so the buy request sends
                // "week".
                radioGroup.check(i == 0 ? R.id.robot_subscribe_day : (i == 1 ? R.id.robot_subscribe_week : R.id.robot_subscribe_month));
                dialogInterface.dismiss();
                buyRobot();
            }
        });
        builder.create().show();
    }

    /**
     * Pre-fills the bar with the user's earlier vote when there is one above zero; otherwise the
     * bar starts at its layout default.
     */
    private void showRateDialog() {
        final View v = View.inflate(getActivity(), R.layout.rating_bar, null);
        if (robot.getStatus() != null && robot.getStatus().getVote() > 0) {
            RatingBar rating = (RatingBar) v.findViewById(R.id.rating_bar);
            rating.setRating(robot.getStatus().getVote());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.robot_estimate));
        builder.setPositiveButton(getString(R.string.estimate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        RatingBar rating = (RatingBar) v
                                .findViewById(R.id.rating_bar);
                        // This float shadows the dialog view of the same name. A zero rating means
                        // nothing was picked, so no vote is sent, and the int cast truncates, so
                        // 3.5 becomes 3.
                        float v = rating.getRating();
                        if (v > 0)
                            rateRobot((int) v);
                    }
                });
        builder.setView(v);
        builder.show();
    }

    /**
     * Stores the vote on the local status first so a later redraw shows it, then restarts loader 3
     * with the vote; the loader takes the robot id from the field, not from the bundle.
     */
    private void rateRobot(int rate) {
        if (robot.getStatus() != null) {
            robot.getStatus().setVote(rate);
        }
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("Rate", Integer.toString(rate));
        FlurryAgent.logEvent("Vote for robot", eventParams);
        Bundle bundle = new Bundle();
        bundle.putInt("id", robot.getId());
        bundle.putInt("value", rate);
        getLoaderManager().restartLoader(3, bundle, voteRobotCallbacks);
    }

    /**
     * Returns the extend wording when the status says the robot is already available and the buy
     * wording otherwise; it becomes the start of the month buy button label.
     */
    private String getBuyButtonPrefix() {
        boolean enable = robot != null && robot.getStatus() != null
                && robot.getStatus().isAvailable();
        return enable ? "Продлить" : "Купить";
    }

    /**
     * The action is recorded before any deferral so the download receiver knows what to resume;
     * without defaults or with pull transport, the set request goes straight out.
     */
    private void setRobot() {
        action = Action.SET;
        if (!isRobotDefaultsDownloaded() && getPreferences().isRobotTransportPush() && !getPreferences().isDisableMainClient()) {
            loadRobotDefaults();
        } else {
            setRobotInternal();
        }
    }

    /**
     * restartLoader drops any earlier result for id 1, so every tap sends a fresh set request
     * instead of redelivering the last one.
     */
    private void setRobotInternal() {
        getLoaderManager().restartLoader(1, new Bundle(), setRobotCallbacks);
    }

    /**
     * In two-pane mode the hosting activity stays open and only the toast shows the result.
     */
    private void closeActivity() {
        if (!isTwoPane()) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showRobotIsSetMessage() {
        Toast.makeText(getActivity(), "Робот установлен", Toast.LENGTH_LONG).show();
    }

    /**
     * A new AlarmService is built on each call to check whether this robot's defaults are stored
     * locally.
     */
    private boolean isRobotDefaultsDownloaded() {
        AlarmService service = new AlarmService(getActivity());
        return service.isRobotDefaultsDownloaded(robot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed, so file-downloaded
        // broadcasts sent while it is paused are not counted.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(fileDownloadedBroadcastReceiver,
                        new IntentFilter(BroadcastEvent.FILE_DOWNLOADED.getAction()));
    }

    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileDownloadedBroadcastReceiver);
    }

    BroadcastReceiver fileDownloadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored entirely and do not count down downloads.
            if (intent.getExtras() != null) {
                boolean value = intent.getExtras().getBoolean("value");
                int reason = intent.getExtras().getInt("reason");

                // Uses the same lock as the defaults loader, and the decrement stops at zero so
                // extra broadcasts cannot push the count negative.
                synchronized (RobotFragment.this) {
                    if (downloads > 0) {
                        downloads--;
                    }
                }

                LogUtils.d(RobotFragment.class.getName(), "onReceive: value = " + value + ", reason = " + reason
                        + ", downloads = " + downloads);
                // A positive reason marks a failed download; value is only logged.
                if (reason > 0) {
                    Toast.makeText(getActivity(), "Ошибка с кодом: " + reason, Toast.LENGTH_LONG).show();
                    errors++;
                }
                // Runs when the last expected download reports. For example, with three downloads
                // of which one fails, the third broadcast finds downloads at 0 and errors at 1, so
                // the dialog closes, errors goes back to 0 and no set or buy follows.
                if (downloads == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // downloads are done, so the loader timeout must not report an error
                        progressDialog = null;
                    }
                    // Resetting errors here lets the next batch start from zero; a null action
                    // means nothing was requested to resume.
                    if (errors > 0 || action == null) {
                        errors = 0;
                        return;
                    }
                    switch (action) {
                        case SET: setRobotInternal();
                            break;
                        case BUY: buyRobotInternal();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Loader 4 shows the progress dialog and starts the downloads whose broadcasts the receiver
     * counts.
     */
    private void loadRobotDefaults() {
        getLoaderManager().restartLoader(4, new Bundle(), defaultsCallbacks);
    }

    private void buyRobot() {
        action = Action.BUY;
        if (getPreferences().isRobotTransportPush() && !getPreferences().isDisableMainClient()
                && !isRobotDefaultsDownloaded()) {
            loadRobotDefaults();
        } else {
            buyRobotInternal();
        }
    }

    /**
     * The period defaults to "month" unless week or day is checked, which also covers no selection
     * (-1); loader 2 gets the period in its bundle.
     */
    private void buyRobotInternal() {
        String per = "month";
        switch(radioGroup.getCheckedRadioButtonId()) {
            case R.id.robot_subscribe_week: per = "week"; break;
            case R.id.robot_subscribe_day: per = "day"; break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("value", per);
        getLoaderManager().restartLoader(2, bundle, buyRobotCallbacks);
    }

    /**
     * Tells the user a reply SMS completes the purchase; OK closes the activity in single-pane
     * mode.
     */
    private void showBoughtDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Вам отправлено смс");
        builder.setMessage("Ответьте на него, чтобы завершить покупку робота");
        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isTwoPane()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
        builder.show();
    }

    /**
     * A fresh MediaPlayer is made on each start to pair with the release in onStop. The arguments
     * must hold either "robot" or "target.id", because the else branch reads robot directly.
     */
    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        FontUtil.applyBudaFont(aq.id(R.id.buy_2_button).getButton());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        Bundle arguments = getArguments();
        // The argument is used only when no robot is held yet, so a robot loaded earlier is kept
        // when the fragment starts again.
        if (this.robot == null) {
            this.robot = (Robot) arguments.get("robot");
        }
        // The notification path has only an id, so rendering waits for loadRobotCallbacks to fill
        // robot.
        if (this.robot == null && getArguments().containsKey("target.id")) {
            int id = getArguments().getInt("target.id");
            FlurryAgent.logEvent("Open robot page from notification");
            showLoadProgress();
            loadRobot(id);
        } else {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("Robot name", robot.getTitle());
            eventParams.put("Robot id", Integer.toString(robot.getId()));
            FlurryAgent.logEvent("Open robot page", eventParams);
        }
        if (robot != null) {
            LogUtils.d(RobotFragment.class.getName(), "robot: " + robot);
            showValues();
            renderButtons();
        }
        if (!isTwoPane()) {
            getActivity().setTitle("");
        }
    }

    /**
     * Runs on the activity's loader manager, so its id 1 is separate from the fragment-level id 1
     * used by the set request.
     */
    protected void loadRobot(int robotId) {
        Bundle args = new Bundle();
        args.putInt("id", robotId);
        getActivity().getSupportLoaderManager().restartLoader(1, args, loadRobotCallbacks);
    }

    /**
     * Tracing the four checks, the buy buttons end up visible exactly when a price exists. For
     * example, bought with a price stays visible, while set without a price is hidden.
     */
    private void renderButtons() {
        boolean set = robot.getStatus() != null && robot.getStatus().isSet();
        boolean havePrice = robot.getPrice() != null
                && robot.getPrice().havePrice();
        boolean bought = robot.getStatus() != null
                && robot.getStatus().isAvailable();
        LogUtils.d(RobotFragment.class.getName(), "renderButtons: is set = " + set + ", have price = " + havePrice + ", bought = " + bought);
        int buyButtonVisibiliy = View.GONE;
        if (!bought && havePrice)
            buyButtonVisibiliy = View.VISIBLE;
        if (bought && havePrice)
            buyButtonVisibiliy = View.VISIBLE;
        if (!havePrice)
            buyButtonVisibiliy = View.GONE;
        if (!havePrice && set)
            buyButtonVisibiliy = View.GONE;

        aq.id(R.id.buy_button).visibility(buyButtonVisibiliy);
        aq.id(R.id.buy_2_button).visibility(buyButtonVisibiliy);

        // The period chooser button is pointless with a single period, so it is hidden even when
        // the main buy button shows.
        if (robot.getPrice() != null && !robot.getPrice().hasSeveralPeriods()) {
            // скрываем кнопку выбора периода
            aq.id(R.id.buy_2_button).visibility(View.GONE);
        }

        // The "buy.robot" argument opens the chooser automatically, and this check runs on each
        // renderButtons call, including the one after a load.
        if (buyButtonVisibiliy == View.VISIBLE && getArguments().getBoolean("buy.robot", false)) {
            showBuyPopup();
        }
    }

    /**
     * Restores the demo marker and the checked period. The cover, gradient and scroll views are
     * looked up in the activity, not in the fragment's own view, so the host layout must contain
     * them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            robotPlayedDemo = (Robot) savedInstanceState
                    .getSerializable("robotPlayedDemo");
            radioGroup.check(savedInstanceState.getInt("index"));
        }
        bottomGradientLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_gradient_layout);
        sv = (ScrollView) getActivity().findViewById(R.id.scrollView);
        robotCover = (ImageView) getActivity().findViewById(R.id.robot_cover);
        // Set callbacks use this handler before falling back to a plain toast.
        errorHandler = new PremiumErrorHandler(getActivity());
    }

    /**
     * Can run again after a vote, so each branch sets visibility explicitly instead of relying on
     * the inflated defaults.
     */
    private void showValues() {
        aq.id(R.id.desc).text(robot.getDesc());
        aq.id(R.id.title).text(robot.getTitle());
        aq.id(R.id.author).text(robot.getAuthor());

        // When voting is not allowed, the rating block is hidden and the own-rating tap is
        // detached, and the overall rating is hidden too if it is zero.
        if (!robot.isCanVote()) {
            aq.id(R.id.rate_layout).visibility(View.GONE);
            aq.id(R.id.my_rating_layout).clicked(null);
            if (robot.getRating() == 0) {
                aq.id(R.id.rating_layout).visibility(View.GONE);
            }
        }
        // An existing vote replaces the rate prompt with the user's own stars.
        if (robot.getStatus() != null && robot.getStatus().getVote() > 0) {
            aq.id(R.id.rate_layout).visibility(View.GONE);
            aq.id(R.id.my_rating_layout).visibility(View.VISIBLE);
            RatingBar rating = aq.id(R.id.my_rating).getRatingBar();
            rating.setRating(robot.getStatus().getVote());
        } else {
            aq.id(R.id.my_rating_layout).visibility(View.GONE);
        }
        RatingBar overallRating = aq.id(R.id.overall_rating).getRatingBar();
        overallRating.setRating(robot.getRating());

        // The expiry line appears only for an available robot, with the date appended when one is
        // known.
        if (robot.getStatus() != null && robot.getStatus().isAvailable()) {
            String expireText = "Действует";
            if (robot.getExpireDate() != null)
                expireText += " до " + DateHelper.beatifyRobotExpirationDate(robot.getExpireDate());
            aq.id(R.id.expire_date).text(expireText).visibility(View.VISIBLE);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        // While the network cover loads, a cover saved earlier for this id is shown. A finished
        // load is shown and saved only if the fragment is still visible.
        ImageLoader.getInstance().loadImage(robot.getCover(), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                AlarmService service = new AlarmService(getActivity());
                Bitmap bitmap = service.getRobotCover(robot.getId());
                if (bitmap != null) {
                    robotCover.setImageBitmap(bitmap);
                }
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (isVisible()) {
                    robotCover.setImageBitmap(loadedImage);
                    AlarmService service = new AlarmService(getActivity());
                    service.saveRobotCover(robot.getId(), loadedImage);
                }
            }
        });

        // The icon is only saved for later use and is not displayed on this screen.
        ImageLoader.getInstance().loadImage(robot.getIcon(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (isVisible()) {
                    AlarmService service = new AlarmService(getActivity());
                    service.saveRobotIcon(robot.getId(), loadedImage);
                }
            }
        });

        // Black is the fallback; only strings starting with "#" are parsed, and an unparseable
        // value is logged while black is kept.
        int color = Color.BLACK;
        if (robot.getColor() != null && robot.getColor().startsWith("#")) {
            try {
                color = Color.parseColor(robot.getColor());
            } catch (IllegalArgumentException e) {
                LogUtils.e(RobotFragment.class.getName(), e);
            }
        }
        sv.setBackgroundColor(color);
        aq.id(R.id.fragment_container).backgroundColor(color);
        aq.id(R.id.bottom_control_bar).backgroundColor(color);

        // Splits the packed colour into channels; for example 0xFF336699 gives r=0x33, g=0x66,
        // b=0x99, and alpha 0 with the same channels lets the gradient fade from the solid colour
        // to clear without shifting hue.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        int transparentColor = Color.argb(0, r, g, b);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {color, transparentColor});
        gd.setCornerRadius(0f);
        bottomGradientLayout.setBackgroundDrawable(gd);

        // For each period, a sale strikes through the old price and turns the current label green.
        // Values are truncated to int, so 149.9 shows as 149. A missing period hides its row.
        final PriceContainer price = robot.getPrice();
        if (price != null) {
            if (price.getMonth() != null) {
                if (price.getMonth().isSale()) {
                    aq.id(R.id.robot_subscribe_month_label1).text(getStrikedOldPrice(price.getMonth().getPrice())).visibility(View.VISIBLE);
                    aq.id(R.id.robot_subscribe_month_label2).textColor(getResources().getColor(R.color.green));
                }
                aq.id(R.id.robot_subscribe_month_label2).text((int) price.getMonth().getValue() + " рублей в месяц");
                aq.id(R.id.buy_button).text(getBuyButtonPrefix() + " на месяц за " + (int) price.getMonth().getValue() + " руб.");
                // Month is preselected only when nothing is checked yet (-1), so a restored
                // selection is kept.
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    radioGroup.check(R.id.robot_subscribe_month);
                }
            } else {
                aq.id(R.id.robot_subscribe_month_layout).visibility(View.GONE);
            }
            if (price.getWeek() != null) {
                if (price.getWeek().isSale()) {
                    aq.id(R.id.robot_subscribe_week_label1).text(getStrikedOldPrice(price.getWeek().getPrice())).visibility(View.VISIBLE);
                    aq.id(R.id.robot_subscribe_week_label2).textColor(getResources().getColor(R.color.green));
                }
                aq.id(R.id.robot_subscribe_week_label2).text((int) price.getWeek().getValue() + " рублей в неделю");
            } else {
                aq.id(R.id.robot_subscribe_week_layout).visibility(View.GONE);
            }
            if (price.getDay() != null) {
                if (price.getDay().isSale()) {
                    aq.id(R.id.robot_subscribe_day_label1).text(getStrikedOldPrice(price.getDay().getPrice())).visibility(View.VISIBLE);
                    aq.id(R.id.robot_subscribe_day_label2).textColor(getResources().getColor(R.color.green));
                }
                aq.id(R.id.robot_subscribe_day_label2).text((int) price.getDay().getValue() + " рублей в день");
            } else {
                aq.id(R.id.robot_subscribe_day_layout).visibility(View.GONE);
            }
            if (price.isSale()) {
                aq.id(R.id.sales_icon).visibility(View.VISIBLE);
            }
        } else {
            radioGroup.setVisibility(View.GONE);
        }

        aq.id(R.id.live_call_layout).visibility(robot.isLiveCall() ? View.VISIBLE : View.GONE);

        // The payment-status panel shows only when the robot carries a payment status, with its
        // title and message.
        aq.id(R.id.abuse_layout_2).visibility(robot.getPaymentStatus() == null ? View.GONE : View.VISIBLE);
        if (robot.getPaymentStatus() != null) {
            aq.id(R.id.abuse_text).text(robot.getPaymentStatus().getTitle());
            aq.id(R.id.abuse_text_2).text(robot.getPaymentStatus().getMessage());
        }
        LogUtils.d(RobotFragment.class.getName(), "rendered");
    }

    /**
     * Truncates the price to a whole number and strikes through the full text; for example 199.0
     * becomes a struck "199".
     */
    private SpannableString getStrikedOldPrice(float price) {
        String tempString = Integer.toString((int) price);
        SpannableString spanString = new SpannableString(tempString);
        spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Toggles the demo: a playing player is stopped and the marker cleared; otherwise the player
     * is reset and prepared asynchronously, and onPrepared starts it. While preparing, isPlaying
     * is false, so a second tap prepares again rather than stopping.
     */
    public void play() {
        if (mediaPlayer == null)
            return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                robotPlayedDemo = null;
                notifyDataSetChanged();
            } else {

                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("Name", robot.getTitle());
                FlurryAgent.logEvent("Start demo robot from personal page", eventParams);

                mediaPlayer.reset();
                mediaPlayer.setDataSource(robot.getDemo());
                mediaPlayer.prepareAsync();
                robotPlayedDemo = robot;
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtils.d(RobotListFragment.class.getName(), e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows the spinner only while preparing and the play view otherwise.
     */
    private void notifyDataSetChanged() {
        View play = aq.id(R.id.play).getView();
        View spinner = aq.id(R.id.play_loading).getView();
        if (isRobotPlaying()) {
            play.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            ((ImageView) play).setImageResource(R.drawable.ic_play_w);
        } else if (isRobotPreparing()) {
            play.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            ((ImageView) play).setImageResource(R.drawable.ic_pause_w);
        }
        // This statement sets the image that remains: pause while playing, the spinner drawable
        // while preparing, play when idle.
        aq.id(R.id.play).getImageView().setImageResource(isRobotPlaying() ? R.drawable.ic_pause_w
                : (isRobotPreparing() ? R.drawable.play_spinner : R.drawable.ic_play_w));
    }

    /**
     * Releasing here frees the native player whenever the fragment leaves the screen, and onStart
     * builds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseMediaPlayer();
        robotPlayedDemo = null;
    }

    /**
     * Buffering start and end redraw the icon and count as handled; other info codes return false.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                LogUtils.d(RobotListFragment.class.getName(), "onInfo: buffering "
                        + ((what == MediaPlayer.MEDIA_INFO_BUFFERING_START) ? "start" : "end")
                        + ", extra = " + extra);
                notifyDataSetChanged();
                return true;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only logs progress below 100 percent; nothing on screen changes.
        if (percent < 100) {
            LogUtils.d(RobotListFragment.class.getName(), "onBufferingUpdate percent: " + percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.d(RobotListFragment.class.getName(), "onCompletion");
        robotPlayedDemo = null;
        notifyDataSetChanged();
    }

    /**
     * Returns false, so the platform also calls onCompletion after the toast; the marker is
     * already cleared here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(RobotListFragment.class.getName(), "onError");
        robotPlayedDemo = null;
        notifyDataSetChanged();
        String reason;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                reason = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                reason = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                reason = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                reason = "General error";
        }
        Toast.makeText(getActivity().getApplicationContext(), reason,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The null check covers a prepare that finishes after onStop has released and cleared the
     * player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtils.d(RobotListFragment.class.getName(), "onPrepared");
        if (mediaPlayer != null)
            mediaPlayer.start();
        notifyDataSetChanged();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                robotPlayedDemo = null;
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * True only while the demo started here is actually producing sound.
     */
    public boolean isRobotPlaying() {
        return robotPlayedDemo != null && mediaPlayer != null
                && mediaPlayer.isPlaying();
    }

    /**
     * True from prepareAsync until playback starts, since the marker is set but the player is not
     * yet playing.
     */
    public boolean isRobotPreparing() {
        return robotPlayedDemo != null && mediaPlayer != null
                && !mediaPlayer.isPlaying();
    }

    /**
     * The checked id is -1 when nothing is selected, and onActivityCreated restores both values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("robotPlayedDemo", robotPlayedDemo);
        outState.putInt("index", radioGroup.getCheckedRadioButtonId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.share:
                share();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.robot, optionsMenu);
    }

    /**
     * Shares plain text made of the title, description and a web address built from the robot's
     * slug.
     */
    private void share() {
        FlurryAgent.logEvent("Share robot");
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.share_robot_subject));
        shareIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getTitleText()
                                + "\n\nhttp://www.alarm-market.example/robots/"
                                + robot.getSlug() + "/");
        startActivity(shareIntent);
    }

    /**
     * Falls back to the loading string while no robot is held.
     */
    protected String getTitleText() {
        return robot != null ? robot.getTitle() + "\n\n" + robot.getDesc()
                : getString(R.string.loading_record);
    }

    //
    // loaders
    //

    protected LoaderManager.LoaderCallbacks<RobotVoteResponse> voteRobotCallbacks =
            new LoaderManager.LoaderCallbacks<RobotVoteResponse>() {
                // Sends the vote for the current robot; on success only the overall rating is
                // replaced, then the whole screen is redrawn.
                @Override
                public Loader<RobotVoteResponse> onCreateLoader(int id, final Bundle bundle) {
                    refreshInProgress(true);
                    return new ThrowableLoader<RobotVoteResponse>(getActivity(), null) {
                        @Override
                        public RobotVoteResponse loadData() throws Exception {
                            RobotVoteCommand cmd = new RobotVoteCommand(getActivity());
                            cmd.setRobotId(robot.getId());
                            cmd.setVote(bundle.getInt("value"));
                            return cmd.getResponse();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<RobotVoteResponse> objectLoader, RobotVoteResponse response) {
                    if (response != null && response.isSuccess()) {
                        robot.setRating(response.getRating());
                        showValues();
                    }
                    refreshInProgress(false);
                }

                @Override
                public void onLoaderReset(Loader<RobotVoteResponse> robotVoteResponseLoader) {
                    refreshInProgress(false);
                }
            };

    /**
     * On success the robot id and object are stored in AlarmService before the toast and close; a
     * failure goes first to PremiumErrorHandler, with its first error toasted if that does not
     * handle it.
     */
    protected LoaderManager.LoaderCallbacks<Response> setRobotCallbacks =
            new LoaderManager.LoaderCallbacks<Response>() {
                @Override
                public Loader<Response> onCreateLoader(int id, Bundle bundle) {
                    refreshInProgress(true);
                    return new ThrowableLoader<Response>(getActivity(), null) {
                        @Override
                        public Response loadData() throws Exception {
                            RobotSetCommand cmd = new RobotSetCommand(getActivity());
                            cmd.setRobotId(robot.getId());
                            return cmd.getResponse();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<Response> responseLoader, Response response) {
                    // A null response, such as from a failed load, only clears the progress state.
                    if (response != null) {
                        if (response.isSuccess()) {
                            AlarmService alarmService = new AlarmService(getActivity());
                            alarmService.setRobotId(robot.getId());
                            alarmService.setRobot(robot);
                            showRobotIsSetMessage();
                            closeActivity();
                        } else {
                            if (!errorHandler.handleError(response)) {
                                Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                            }
                        }
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    refreshInProgress(false);
                }

                @Override
                public void onLoaderReset(Loader<Response> responseLoader) {
                    getActivity().supportInvalidateOptionsMenu();
                    refreshInProgress(false);
                }
            };

    protected LoaderManager.LoaderCallbacks<Response> defaultsCallbacks =
            new LoaderManager.LoaderCallbacks<Response>() {

                // Opens the blocking progress dialog that the download receiver closes when every
                // download has reported.
                @Override
                public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
                    progressDialog = ProgressDialog.show(getActivity(), null, getActivity()
                            .getString(R.string.loading_robot_defaults));
                    progressDialog.show();

                    Utils.flurryLogEvent(getActivity(), "lrobots_start_content_downloaded_set", new HashMap<String, String>());
                    return new ThrowableLoader<Response>(getActivity(), null) {
                        @Override
                        public Response loadData() throws Exception {
                            AlarmService alarmService = new AlarmService(getActivity());
                            // Runs on the loader's background thread. It sets the number of
                            // file-downloaded broadcasts the receiver should count down from
                            // before it resumes the pending action.
                            // The receiver takes the same lock, so a download that reports before the
                            // count is stored waits for it.
                            synchronized (RobotFragment.this) {
                                downloads = alarmService.downloadRobotDefaults(robot);
                            }
                            // The sixty-second sleep (60 × 1000 ms) acts as a timeout: if the
                            // receiver has not cleared progressDialog by then, onLoadFinished
                            // reports an error.
                            Thread.sleep(60 * 1000);
                            return null;
                        }
                    };
                }

                // Reaching this with a dialog still set means the downloads did not all report
                // within the wait.
                @Override
                public void onLoadFinished(Loader<Response> objectLoader, Response response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Response> responseLoader) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
                    }
                }
            };

    /**
     * The sale flag comes from the whole price container and the period from the bundle written by
     * buyRobotInternal.
     */
    protected LoaderManager.LoaderCallbacks<Response> buyRobotCallbacks =
            new LoaderManager.LoaderCallbacks<Response>() {
                @Override
                public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
                    refreshInProgress(true);
                    return new ThrowableLoader<Response>(getActivity(), null) {
                        @Override
                        public Response loadData() throws Exception {
                            RobotBuyCommand cmd = new RobotBuyCommand(getActivity());
                            cmd.setRobotId(robot.getId());
                            cmd.setSale(robot.getPrice() != null && robot.getPrice().isSale());
                            cmd.setPeriod(bundle.getString("value"));
                            return cmd.getResponse();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<Response> responseLoader, Response response) {
                    if (response != null) {
                        if (response.isSuccess()) {
                            showBoughtDialog();
                        } else {
                            Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                        }
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    refreshInProgress(false);
                }

                @Override
                public void onLoaderReset(Loader<Response> responseLoader) {
                    getActivity().supportInvalidateOptionsMenu();
                    refreshInProgress(false);
                }
            };

    /**
     * Fetches a single robot by id for the notification path and shows the first robot of the
     * returned list.
     */
    protected LoaderManager.LoaderCallbacks<RobotListResponse> loadRobotCallbacks =
            new LoaderManager.LoaderCallbacks<RobotListResponse>() {
                @Override
                public Loader<RobotListResponse> onCreateLoader(int id, final Bundle bundle) {
                    refreshInProgress(true);
                    return new ThrowableLoader<RobotListResponse>(getActivity(), null) {
                        @Override
                        public RobotListResponse loadData() throws Exception {
                            RobotGetCommand cmd = new RobotGetCommand(getActivity());
                            cmd.setId(bundle.getInt("id"));
                            return cmd.getResponse();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<RobotListResponse> objectLoader, RobotListResponse response) {
                    refreshInProgress(false);
                    // A loader exception is turned into a message resource, with the general error
                    // as fallback, and shown in place of the content.
                    Exception e = getException(objectLoader);
                    if (e != null) {
                        int emRes = ErrorMessagesHelper.getErrorMessageResId(e, R.string.general_error);
                        aq.id(R.id.error_message).text(emRes);
                        showErrorMessage();
                    } else {
                        if (response != null) {
                            // An empty or failed result leaves robot unchanged and shows the
                            // server's first error when there is one; with no robot held, the
                            // error view is shown.
                            if (response.isSuccess() && response.getRobots().size() > 0) {
                                robot = response.getRobots().get(0);
                            } else if (StringUtils.isNotEmpty(response.getFirstError())) {
                                aq.id(R.id.error_message).text(response.getFirstError());
                            }
                        }
                        if (robot != null) {
                            showValues();
                            renderButtons();
                            showContent();
                        } else {
                            showErrorMessage();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<RobotListResponse> objectLoader) {
                    refreshInProgress(false);
                    showContent();
                }
            };

    /**
     * The operation deferred until defaults downloads finish; the receiver switches on it to
     * resume set or buy.
     */
    private enum Action {
        SET, BUY
    }

}
