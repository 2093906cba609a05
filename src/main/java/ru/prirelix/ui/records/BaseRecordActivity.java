/*
 * Shows one record between two people and plays its audio. findViews must bind the view fields
 * before loadRecord, the show methods or any play state change touches them. Each action (load,
 * rate, favorite, delete, publish request, complaint) puts the record id in a Bundle and restarts
 * a numbered loader. That loader's callbacks send one API command off the main thread and apply
 * the result through the shared record field, a toast or finish. Playback is an integer state
 * machine in mPlayState, driven by the play button, DownloadMP3Task, MediaPlayer listeners and
 * onPause. All transitions go through SetPlayState so views change on the UI thread, and a 100 ms
 * timer redraws progress while audio plays.
 */
package ru.prirelix.ui.records;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.api.record.RecordGetCommand;
import ru.prirelix.api.record.RecordRequestCommand;
import ru.prirelix.api.record.RecordsAbuseCommand;
import ru.prirelix.api.record.RecordsDeleteCommand;
import ru.prirelix.api.record.RecordsFavoriteCommand;
import ru.prirelix.api.record.RecordsRateCommand;
import ru.prirelix.api.response.RecordResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.FontUtil;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.CountryDB;
import ru.prirelix.utils.DateHelper;

public abstract class BaseRecordActivity extends APIActivity {
    /**
     * Both limits are 15 000 ms and go to the URLConnection as connect and read timeouts, so a
     * stalled download ends in SocketTimeoutException and the timeout message instead of hanging
     * the task.
     */
    private final int TIMEOUT_CONNECTION = 15 * 1000;
    private final int TIMEOUT_SOCKET = 15 * 1000;

    /**
     * Views prefixed b show the record's prirelix person and views prefixed s its sleepy person,
     * as bound in findViews and filled in showPersonalInfo.
     */
    protected TextView bName;
    protected TextView bAge;
    protected ImageView bCountry;
    protected ImageView bAvatar;

    protected TextView sName;
    protected TextView sAge;
    protected ImageView sCountry;
    protected ImageView sAvatar;
    protected LinearLayout paymentLayout;
    protected TextView paymentText;
    protected TextView date;

    /**
     * Created by preparePlayer; its single thread posts a message to mTimerHandler every 100 ms so
     * playback progress can be redrawn on the handler's thread.
     */
    protected ScheduledExecutorService mTimer;
    protected Handler mTimerHandler;

    /**
     * Local path of the cached audio file, set by DownloadMP3 before any download and read by
     * state 2 as the MediaPlayer data source.
     */
    protected String mCurrentMP3;

    protected CountryDB mCountries;

    /**
     * Playback state written only by SetPlayStateInner: 0 idle with the download button, 1
     * downloading, 2 file ready and player preparing, 3 paused, 4 playing. 5 is a transient
     * command that resets the player views to the start and then stores 3, so 5 is never the
     * stored value.
     */
    private int mPlayState;

    protected SeekBar mSeeker;
    protected Button mPlayButton;
    protected ProgressBar mDownloadProgress;
    protected TextView mStatusText;
    protected TextView mStatusText2;

    protected TextView commentsNumber;
    protected TextView playsNumber;

    protected TextView errorMessage;

    /**
     * The record being shown; it may come from the intent extras and is replaced by a successful
     * loadRecord. The actions read its id, and the menu hides its whole group while it is null.
     */
    protected Record record;

    /**
     * True while a favorite request is in flight; onPrepareOptionsMenu disables the favorite item
     * during that time so a second toggle cannot be sent.
     */
    private boolean favoriteActionInProcess = false;

    protected TextView favoriteIcon;
    protected TextView playsIcon;
    protected TextView commentsIcon;

    protected LinearLayout loadingLayout;
    protected RelativeLayout recordLayout;

    protected MediaPlayer mPlayer;
    /**
     * The running download task, kept so onPause can cancel it while the state is 1.
     */
    protected DownloadMP3Task mDownloader;

    /**
     * Which records list this screen was opened from; it decides whether the unpaid banner appears
     * and is saved across recreation.
     */
    protected RecordSelector selector;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The extras are read without a null check, so the starting intent must carry extras; the
        // record in them may still be null, and then only a later loadRecord fills it.
        record = (Record) getIntent().getExtras().get("record");
        // A saved selector is restored first, and the intent extra, when present, overwrites it,
        // so the intent's value wins.
        if (savedInstanceState != null && savedInstanceState.containsKey("enumeration"))
            selector = (RecordSelector)savedInstanceState.getSerializable("enumeration");

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("enumeration"))
            selector = (RecordSelector)getIntent().getExtras().getSerializable("enumeration");

        // With a record from the intent the title is both names; otherwise it is the loading text.
        setTitle(getTitleText());
        mCountries = new CountryDB(this);
        SetPlayState(0);
    }

    protected void loadRecord(int recordId) {

        // Only the loading view is shown while the query runs; onLoadFinished decides between the
        // record and the error.
        loadingLayout.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);

        Bundle args = new Bundle();
        args.putInt("id", recordId);
        // restartLoader with id 5 drops any earlier load under that id, so calling this again
        // always fetches fresh data and only the latest result reaches loadRecordCallbacks.
        getSupportLoaderManager().restartLoader(5, args, loadRecordCallbacks);
    }

    /**
     * Implemented by subclasses to fill the record views; onLoadFinished calls it only when record
     * is non-null.
     */
    abstract void renderRecord();

    protected LoaderManager.LoaderCallbacks<RecordResponse> loadRecordCallbacks = new LoaderManager.LoaderCallbacks<RecordResponse>() {
        @Override
        public Loader<RecordResponse> onCreateLoader(int i, final Bundle bundle) {
            // Every loader in this class turns the busy indicator on when created and off when it
            // finishes or is reset.
            refreshInProgress(true);
            return new ThrowableLoader<RecordResponse>(BaseRecordActivity.this, null) {
                @Override
                public RecordResponse loadData() throws Exception {
                    RecordGetCommand cmd = new RecordGetCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<RecordResponse> recordResponseLoader, RecordResponse data) {
            refreshInProgress(false);
            loadingLayout.setVisibility(View.GONE);
            if (data != null) {
                // A failed or empty response leaves record unchanged and only sets the error text.
                // If a record already came from the intent, it is still rendered below and the
                // error stays hidden; the message appears only when there is no record at all.
                if (data.isSuccess() && data.getRecordsList().size() > 0) {
                    record = data.getRecordsList().get(0);
                } else {
                    errorMessage.setText(data.getFirstError());
                }
            }
            if (record != null) {
                renderRecord();
                errorMessage.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.VISIBLE);
            }
            // The menu depends on whether record is set, so it is rebuilt after every load.
            supportInvalidateOptionsMenu();
        }


        @Override
        public void onLoaderReset(Loader<RecordResponse> recordResponseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    protected String getTitleText() {
        // Example: persons named A and B give the title "A и B".
        return (record != null) ? record.getPrirelix().getName() + " и " + record.getSleepy().getName() : getString(R.string.loading_record);
    }

    /**
     * Binds every view field this class uses. It must run after the layout is set, since later
     * code dereferences these fields without null checks. The play button starts out wired to
     * mDownloadListener.
     */
    protected void findViews() {
        loadingLayout = (LinearLayout) findViewById(R.id.pb_loading);
        errorMessage = (TextView) findViewById(R.id.error_message);
        recordLayout = (RelativeLayout) findViewById(R.id.root_record_layout);

        bName = (TextView) findViewById(R.id.prirelix_name);
        bAge = (TextView) findViewById(R.id.prirelix_age);
        bCountry = (ImageView) findViewById(R.id.prirelix_country);
        bAvatar = (ImageView) findViewById(R.id.prirelix_avatar);

        sName = (TextView) findViewById(R.id.sleepy_name);
        sAge = (TextView) findViewById(R.id.sleepy_age);
        sCountry = (ImageView) findViewById(R.id.sleepy_country);
        sAvatar = (ImageView) findViewById(R.id.sleepy_avatar);

        View recordPlay = findViewById(R.id.view_record_play);
        mPlayButton = (Button) findViewById(R.id.view_record_play_download);
        mPlayButton.setOnClickListener(mDownloadListener);

        // The download progress bar is looked up inside the play block view, while the other views
        // are looked up on the whole window.
        mDownloadProgress = (ProgressBar) recordPlay.findViewById(R.id.view_record_play_downloadprogress);

        mSeeker = (SeekBar) findViewById(R.id.view_record_play_seek);
        mSeeker.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mStatusText = (TextView) findViewById(R.id.view_record_play_status);
        mStatusText2 = (TextView) findViewById(R.id.view_record_play_status2);

        paymentLayout = (LinearLayout) findViewById(R.id.payment_layout);
        paymentText = (TextView) findViewById(R.id.payment_text);
        date = (TextView) findViewById(R.id.date);

        commentsNumber = (TextView) findViewById(R.id.comments_number);
        playsNumber = (TextView) findViewById(R.id.plays_number);

        favoriteIcon = (TextView) findViewById(R.id.favorite_icon);
        playsIcon = (TextView) findViewById(R.id.plays_icon);
        commentsIcon = (TextView) findViewById(R.id.comments_icon);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selector is saved; on recreation onCreate reads record from the intent again.
        outState.putSerializable("enumeration", selector);
    }


    /**
     * Fills counters, date and both star rows from record; does nothing while record is null.
     */
    protected void showStatistics() {
        if (record != null) {
            FontUtil.applyBudaFont(commentsIcon);
            FontUtil.applyBudaFont(playsIcon);
            favoriteIcon.setVisibility(View.GONE);

            int whiteColor = getResources().getColor(R.color.like_white);
            commentsIcon.setTextColor(whiteColor);
            playsIcon.setTextColor(whiteColor);

            playsNumber.setTextColor(whiteColor);
            commentsNumber.setTextColor(whiteColor);
            date.setTextColor(whiteColor);

            int num = record.getComments();
            // A zero comment count shows as empty text, while the play count is always shown, even
            // when it is 0.
            if (num > 0) {
                commentsNumber.setText(Integer.toString(num));
            } else {
                commentsNumber.setText("");
            }
            playsNumber.setText(Integer.toString(record.getPlays()));
            date.setText(record.getDateFormatted());

            // Math.round(x - 0.49) equals floor(x + 0.01), so the star count rounds down except
            // just below a whole number: 3.7 gives 3, 4.0 gives 4 and 2.995 gives 3. The result is
            // then clamped to 0..5.
            int rating = (int) Math.round(record.getRating() - 0.49);
            if (rating > 5) rating = 5;
            if (rating < 0) rating = 0;

            // Stars 1 to rating are green and the rest dimmed; for example, rating 3 colors
            // rating1 to rating3 green and leaves rating4 and rating5 dim.
            final int[] starIds = new int[] {R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4, R.id.rating5};
            for (int i=1;i<=5;i++) {
                int id = starIds[i-1];
                TextView tv = (TextView)findViewById(id);
                FontUtil.applyBudaFont(tv);
                int colorId = i<=rating ? R.color.green : R.color.like_black_80_op;
                tv.setText("?");
                tv.setTextColor(getResources().getColor(colorId));
            }

            // The user's own vote; 0 means the user has not voted.
            int vote = record.getVote();

            // Only the first vote stars of the user's row are visible, so a vote of 2 shows
            // mrating1 and mrating2 and hides the other three.
            final int[] myStarIds = new int[] {R.id.mrating1, R.id.mrating2, R.id.mrating3, R.id.mrating4, R.id.mrating5};
            for (int i=1;i<=5;i++) {
                int id = myStarIds[i-1];
                TextView tv = (TextView)findViewById(id);
                FontUtil.applyBudaFont(tv);
                int visibility = (i <= vote) ? View.VISIBLE : View.GONE;
                tv.setText("?");
                tv.setVisibility(visibility);
            }

            // INVISIBLE rather than GONE keeps the space of the user rating row when no vote
            // exists.
            findViewById(R.id.my_rating_layout).setVisibility(vote == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }


    protected void showPersonalInfo() {

        if (record != null) {

            final RecordPerson prirelix = record.getPrirelix();
            final RecordPerson sleepy = record.getSleepy();
            bName.setText(prirelix.getName());
            // Age is shown only when positive; INVISIBLE keeps its space in the layout.
            if (prirelix.getAge() > 0) {
                bAge.setVisibility(View.VISIBLE);
                bAge.setText(prirelix.getAgeAsString());
            } else {
                bAge.setVisibility(View.INVISIBLE);
            }

            sName.setText(sleepy.getName());
            if (sleepy.getAge() > 0) {
                sAge.setVisibility(View.VISIBLE);
                sAge.setText(sleepy.getAgeAsString());
            } else {
                sAge.setVisibility(View.INVISIBLE);
            }


            // Avatars are fetched by URL through the shared ImageLoader, and tapping one opens
            // that person's screen with the tapped view passed along.
            ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(prirelix.getId()), bAvatar);
            bAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityHelper.startPersonActivity(prirelix, BaseRecordActivity.this, view);
                }
            });

            ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(sleepy.getId()), sAvatar);
            sAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityHelper.startPersonActivity(sleepy, BaseRecordActivity.this, view);
                }
            });

            // Country flags are chosen from each person's country prefix.
            AvatarUtils.setCountryImage(prirelix.getCountryPrefix(), bCountry, this);
            AvatarUtils.setCountryImage(sleepy.getCountryPrefix(), sCountry, this);

            // The unpaid banner appears only when the record has a paid status that reports not
            // paid and the screen has a selector other than NOT_PAID. With no selector, or from
            // the not-paid list, it stays hidden. Tapping it opens PaymentStatusActivity.
            if (record.getPaidStatus() != null && record.getPaidStatus().isNotPaid() && selector!=null && selector!=RecordSelector.NOT_PAID) {
                paymentLayout.setVisibility(View.VISIBLE);
                paymentText.setText(getString(R.string.record_is_not_paid_go_to_payment_activity));
                paymentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(BaseRecordActivity.this, PaymentStatusActivity.class));
                    }
                });
            } else {
                paymentLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item handled here and passes any other item to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the intent carries a push_type extra, Up starts the declared parent
                // activity instead of finishing; otherwise the screen ends with RESULT_OK.
                if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("push_type") != null) {
                    startActivity(NavUtils.getParentActivityIntent(this));
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case R.id.delete:
                askForRecordDelete();
                break;
            case R.id.rate:
                showRateDialog();
                break;
            case R.id.favorite:
                changeFavoriteState();
                break;
            case R.id.share:
                share();
                break;
            case R.id.complain:
                showComplainDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void showRateDialog() {
        // Inflated view holding the RatingBar; it is read only when the positive button is
        // pressed.
        final View ratingDialog=getLayoutInflater().inflate(R.layout.rating_bar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.record_estimate));
        builder.setPositiveButton(getString(R.string.estimate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RatingBar ratingBar = (RatingBar)ratingDialog.findViewById(R.id.rating_bar);
                float rating = ratingBar.getRating();
                // A rating of 0 sends nothing; otherwise the float is truncated, e.g. 3.5 becomes
                // 3.
                if (rating > 0) {
                    rateRecord((int)rating);
                    // Rebuilding the menu right away hides the rate item, since rateRecord has
                    // already stored the vote on record.
                    supportInvalidateOptionsMenu();
                }
            }
        });
        builder.setView(ratingDialog);
        builder.show();
    }

    private void rateRecord(int rate) {
        // The vote is stored on record before the request is sent, so the menu and showStatistics
        // reflect it without refetching the record.
        record.setVote(rate);
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("Rate", Integer.toString(rate));
        FlurryAgent.logEvent("Vote for record", flurryParams);

        Bundle args = new Bundle();
        args.putInt("id", record.getId());
        args.putInt("value", rate);
        // Loader 4 runs rateCallbacks with the id and vote; restarting replaces any loader already
        // using id 4.
        getSupportLoaderManager().restartLoader(4, args, rateCallbacks);
    }

    /**
     * Asks for confirmation first; only the yes button reaches deleteRecord.
     */
    private void askForRecordDelete() {
        FlurryAgent.logEvent("Show delete record confirmation");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.record_delete));
        builder.setMessage(getString(R.string.confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do..
            }
        });
        builder.show();
    }

    private void deleteRecord() {
        FlurryAgent.logEvent("Delete record");
        Bundle args = new Bundle();
        args.putInt("id", record.getId());
        // Loader 2 runs deleteCallbacks; on success the screen finishes.
        getSupportLoaderManager().restartLoader(2, args, deleteCallbacks);
    }

    /**
     * Sends an "agree" publish request for record through requestCallbacks on loader 4; success
     * shows a toast and finishes the screen.
     */
    public void request() {
        FlurryAgent.logEvent("Request to publish");
        Bundle args = new Bundle();
        args.putInt("id", record.getId());
        getSupportLoaderManager().restartLoader(4, args, requestCallbacks);
    }

    /**
     * Rate loader: sends the vote as a "public" vote together with the device UTC offset.
     */
    protected LoaderManager.LoaderCallbacks<Response> rateCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(BaseRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    RecordsRateCommand cmd = new RecordsRateCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    cmd.setVote(bundle.getInt("value"));
                    cmd.setType("public");
                    cmd.setUtcOffset(DateHelper.getUtcOffset());
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            // A null result only turns the busy indicator off.
            if (data != null) {
                if (data.isSuccess()) {
                    Toast.makeText(BaseRecordActivity.this, getResources().getString(R.string.rating_sent), Toast.LENGTH_LONG).show();
                    // showStatistics redraws the user star row from the vote stored by rateRecord.
                    showStatistics();
                } else {
                    Toast.makeText(BaseRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    protected LoaderManager.LoaderCallbacks<Response> deleteCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(BaseRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    RecordsDeleteCommand cmd = new RecordsDeleteCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if (data != null) {
                if (data.isSuccess()) {
                    // Success closes the screen; failure keeps it open and shows the server's
                    // first error.
                    finish();
                } else {
                    Toast.makeText(BaseRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    protected LoaderManager.LoaderCallbacks<Response> requestCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(BaseRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    RecordRequestCommand cmd = new RecordRequestCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    cmd.setAction("agree");
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if (data != null) {
                if (data.isSuccess()) {
                    Toast.makeText(BaseRecordActivity.this, R.string.record_publish_request_sent, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(BaseRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }

                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Favorite loader: the action string is "add" or "delete", chosen by changeFavoriteState.
     */
    protected LoaderManager.LoaderCallbacks<Response> favoriteCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            // The in-process flag is set when the loader is created and cleared in both
            // onLoadFinished and onLoaderReset, so the favorite item is enabled again however the
            // request ends.
            favoriteActionInProcess = true;
            supportInvalidateOptionsMenu();
            return new ThrowableLoader<Response>(BaseRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    RecordsFavoriteCommand cmd = new RecordsFavoriteCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    cmd.setAction(bundle.getString("value"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if (data != null) {
                if (data.isSuccess()) {
                    // On success the local flag is flipped rather than refetched, and the rebuilt
                    // menu then shows the matching heart icon.
                    record.setIsFavorite(!record.getIsFavorite());
                } else {
                    Toast.makeText(BaseRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
            favoriteActionInProcess = false;
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            favoriteActionInProcess = false;
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Example: a record already in favorites sends "delete" and logs "Off", while one not in
     * favorites sends "add" and logs "On".
     */
    private void changeFavoriteState() {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("State", record.getIsFavorite() ? "Off" : "On");
        FlurryAgent.logEvent("Change favorite state", flurryParams);

        Bundle args = new Bundle();
        args.putString("value", record.getIsFavorite() ? "delete" : "add");
        args.putInt("id", record.getId());
        getSupportLoaderManager().restartLoader(1, args, favoriteCallbacks);
    }

    private void share() {
        FlurryAgent.logEvent("Share record");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the chosen share target from this task when
        // the task is reset from the launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_record_subject));
        // The shared text is the prefix string, the same title as getTitleText and a link built
        // from the record id.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_record_text_prefix) + " " + getTitleText() + "\n\nhttp://www.app.example/audio/r" + record.getId() + "/");
        startActivity(shareIntent);
    }

    protected LoaderManager.LoaderCallbacks<Response> complainCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(BaseRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    RecordsAbuseCommand cmd = new RecordsAbuseCommand(BaseRecordActivity.this);
                    cmd.setId(bundle.getInt("id"));
                    cmd.setReason(bundle.getString("value"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if (data != null) {
                if (data.isSuccess()) {
                    Toast.makeText(BaseRecordActivity.this, R.string.view_record_abuse_done, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BaseRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }

                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };
    /**
     * Index chosen in the complaint dialog, -1 until a choice is made; it is a field because the
     * choice and the yes button are separate clicks.
     */
    int complainIndex = -1;

    private void showComplainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.view_record_abuse_select));
        // No item is preselected, so pressing yes without choosing sends nothing.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.complain_reasons), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                complainIndex = i;
            }
        });
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (complainIndex >= 0) {
                    String[] reasons = getResources().getStringArray(R.array.complain_reason_codes);
                    // The chosen position in complain_reasons is mapped to the same position in
                    // complain_reason_codes, e.g. the third reason sends reasons[2]. The bounds
                    // check skips the send if the code array is shorter.
                    if (complainIndex>=0 && complainIndex< reasons.length) {
                        sendComplain(reasons[complainIndex]);
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do..
            }
        });

        builder.show();
    }

    private void sendComplain(String code) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("code", code);
        FlurryAgent.logEvent("Send complain", flurryParams);

        Bundle args = new Bundle();
        args.putString("value", code);
        args.putInt("id", record.getId());
        // Loader 3 runs complainCallbacks with the reason code and record id.
        getSupportLoaderManager().restartLoader(3, args, complainCallbacks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        // All record actions are hidden together while no record is loaded.
        menu.setGroupVisible(R.id.record_menu, record != null);

        if (record != null) {

            MenuItem favorite = menu.findItem(R.id.favorite);
            favorite.setEnabled(!favoriteActionInProcess);
            if (record.getIsFavorite()) {
                favorite.setIcon(R.drawable.love_full);
            } else {
                favorite.setIcon(R.drawable.love_empty);
            }

            // With no stored profile the id is -1, which is still passed to isMyRecord.
            int profileId = new Preferences(this).getProfile() != null ? new Preferences(this).getProfile().getId() : -1;
            // Rate stays visible only when there is no vote yet, the publish status equals
            // "published" ignoring case, and isMyRecord is false. Delete is hidden for published
            // records, and complain is shown only when isMyRecord is true.
            boolean ret = (record.getVote() == 0);
            if (!"published".equalsIgnoreCase(record.getPublishStatus())) {
                ret = false;
            } else {
                menu.findItem(R.id.delete).setVisible(false);
            }
            if (!record.isMyRecord(profileId)) {
                menu.findItem(R.id.complain).setVisible(false);
            } else {
                ret = false;
            }
            if (!ret) {
                menu.findItem(R.id.rate).setVisible(false);
            }
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    /*********************** FILE DOWNLOADS *************************/
    private class DownloadMP3Task extends AsyncTask<Record, Integer, Integer> {
        /**
         * The task downloads record's audio into the cache folder, and its result drives
         * SetPlayState in onPostExecute. This field holds the message id shown when DownloadMP3
         * returns -1; each failure path sets it before returning.
         */
        int currentError = R.string.view_record_play_error;

        /**
         * Returns 2 when the file is ready, either freshly downloaded or already cached. Returns 0
         * when cancelled and -1 on an error, with currentError naming the message. onPostExecute
         * passes this value to SetPlayState, with -1 mapped to the idle state 0.
         */
        private int DownloadMP3() {
            // Starts as success; the catch blocks and cancellation lower it, and the finally block
            // deletes the file unless it is still 2.
            int ret = 2;

            File outFile = null;
            try {
                File extStore = Environment.getExternalStorageDirectory();
                File extDir = new File(extStore, "prirelix");
                // mkdirs returns false when the folder already exists, so success is checked with
                // isDirectory, which covers both an existing folder and a failed creation.
                extDir.mkdirs();

                if (!extDir.isDirectory()) {
                    currentError = R.string.view_record_play_error_sdcard;
                    return -1;
                }

                // An empty .nomedia file keeps the media scanner from indexing the cached audio;
                // failing to create it is only logged and the download goes on.
                File nomedia = new File(extDir, ".nomedia");
                if(!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException ignored) {
                        LogUtils.d(BaseRecordActivity.class.getName(), "cant create nomedia file");
                    }
                }
                String sFileName = record.getAudio();
                // Slashes in the server path are replaced so the cache file sits directly in the
                // folder, e.g. "ab/cd.mp3" becomes "ab_cd.mp3".
                sFileName = sFileName.replace('/', '_');
                outFile = new File(extDir, sFileName);

                mCurrentMP3 = outFile.getPath();

                // A cached file with nonzero length is reused without network access, and the
                // method returns 2. An empty file counts as missing, and the finally block deletes
                // the file after a cancel or error, so such a download is not reused.
                if (!outFile.exists() || outFile.length() == 0) {
                    URL url = new java.net.URL("http://records.app.example/" + record.getAudio());
                    URLConnection ucon = url.openConnection();
                    ucon.setReadTimeout(TIMEOUT_SOCKET);
                    ucon.setConnectTimeout(TIMEOUT_CONNECTION);
                    FileOutputStream outStream = new FileOutputStream(outFile);

                    InputStream is = null;
                    try {
                    is = ucon.getInputStream();
                    BufferedInputStream inStream = new BufferedInputStream(is, 5120);
                    byte[] buff = new byte[5120];

                    // getContentLength gives -1 when the length is unknown; then no progress is
                    // published and the bar stays at 0.
                    int totalSize = ucon.getContentLength();
                    int currentSize = 0;
                    int len;

                    while ((len = inStream.read(buff)) != -1) {
                        outStream.write(buff, 0, len);
                        currentSize += len;
                        if (totalSize > 0)
                            publishProgress(currentSize * 100 / totalSize);
                        // Cancellation is checked after each chunk of up to 5120 bytes, so
                        // cancel(true) from onPause ends the copy once the current read returns.
                        if (isCancelled())
                            break;
                    }
                    outStream.flush();
                    } finally {
                        // The nested finally closes the output file first and still closes the
                        // network stream when closing the file throws.
                        try {
                            outStream.close();
                        } finally {
                            if (is != null)
                                is.close();
                        }
                    }

                    if (isCancelled()) {
                        outFile.delete();
                    }

                    // A cancelled task returns 0, which onPostExecute turns into the idle state.
                    if (isCancelled()) {
                        ret = 0;
                    }
                }
            } catch (SocketTimeoutException e) {
                currentError = R.string.view_record_play_error_timeout;
                ret = -1;
            } catch (MalformedURLException e) {
                currentError = R.string.view_record_play_error_invalidURL;
                ret = -1;
            } catch (IOException e) {
                currentError = R.string.view_record_play_error_IO;
                ret = -1;
            } finally {
                // Any result other than 2 removes the file, whether it is partial or was just
                // created empty, so the next tap downloads again.
                if (ret != 2 && outFile != null && outFile.exists()) {
                    outFile.delete();
                }
            }

            return ret;
        }

        @Override
        protected Integer doInBackground(Record... params) {
            return DownloadMP3();
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first update replaces the connecting text with the downloading text;
                    // later updates only move the bar.
                    if (mDownloadProgress.getProgress() == 0) {
                        Resources res = getResources();
                        mStatusText.setText(res.getString(R.string.view_record_play_downloading));
                    }
                    mDownloadProgress.setProgress(progress[0]);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // The bar measures percent, matching the 0..100 values published by DownloadMP3.
            mDownloadProgress.setIndeterminate(false);
            mDownloadProgress.setMax(100);
            mDownloadProgress.setProgress(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // -1 and 0 both lead to idle, and 2 starts player preparation. onPostExecute is
            // already on the UI thread, so SetPlayState applies at once. State 0 therefore clears
            // the status text before the error text below is set; in the reverse order the message
            // would be erased.
            SetPlayState(result == -1 ? 0 : result);
            if (result == -1) {
                final Resources res = getResources();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(res.getString(currentError));
                    }
                });
            }
        }
    }

    /**
     * Creates the MediaPlayer used by states 2 to 5 and by the seek bar. It must run before a
     * download finishes, since state 2 calls reset on mPlayer.
     */
    public void preparePlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // periodically refreshes the playback progress
        mTimerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mediaPlayerMonitor();
            }
        };
        // The handler is bound to the thread that calls preparePlayer, and the scheduled thread
        // only posts messages to it, so mediaPlayerMonitor touches views on that thread every 100
        // ms.
        mTimer = Executors.newScheduledThreadPool(1);
        mTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mTimerHandler.sendMessage(mTimerHandler.obtainMessage());
            }
        }, 
                100, // initialDelay
                100, // processInterval
                TimeUnit.MILLISECONDS);

        // Until the player is prepared, the right-hand text shows the record's duration from the
        // record data.
        if (record != null)
            mStatusText2.setText(StringUtils.formatDuration(record.getDuration()));
    }

    /**
     * Seek bar positions are milliseconds, because state 5 sets its max to the player duration.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
        @Override   public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging pauses the player without changing mPlayState, so a drag during state 4
            // resumes playback in onSeekComplete.
            if (mPlayer.isPlaying())
                mPlayer.pause();
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mPlayer.seekTo(seekBar.getProgress());
        }
    };

    /**
     * After a seek the views jump to the new position, and playback restarts only if the state was
     * 4 before the drag; a paused player stays paused.
     */
    private MediaPlayer.OnSeekCompleteListener mMediaSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            UpdatePlayerProgress();
            if (mPlayState == 4)
                mp.start();
        }
    };

    private MediaPlayer.OnPreparedListener mMediaPrepareListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // When preparation finishes, state 5 resets the views and stores 3, then state 4
            // starts playback, so audio plays as soon as it is ready. If onPause has returned the
            // state to 0 in the meantime, the result is ignored.
            if (mPlayState != 0) {
                SetPlayState(5);
                SetPlayState(4);
            }
        }
    };

    private MediaPlayer.OnCompletionListener mMediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of playback state 5 rewinds the views and leaves the state at 3, so the
            // next tap calls start and plays from the beginning.
            if (mPlayState != 0)
                SetPlayState(5);
        }
    };

    /**
     * Set on the play button by state 2; it toggles between paused (3) and playing (4) and ignores
     * taps in other states.
     */
    public View.OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayState == 3)
                SetPlayState(4);
            else if (mPlayState == 4)
                SetPlayState(3);
        }
    };

    /**
     * Set on the play button by state 0; it acts only from idle and moves to 1 before starting a
     * new DownloadMP3Task for the current record, since an AsyncTask can run only once.
     */
    public View.OnClickListener mDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlayState == 0) {
                SetPlayState(1);
                mDownloader = new DownloadMP3Task();
                mDownloader.execute(record);
            }
        }
    };

    /**
     * Called every 100 ms by the timer; progress is redrawn only while playing, and nothing
     * happens before preparePlayer has created the player.
     */
    private void mediaPlayerMonitor() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                UpdatePlayerProgress();
        }
    }

    /**
     * Both texts are formatted from milliseconds; the seek bar takes the raw position because its
     * max is the duration.
     */
    private void UpdatePlayerProgress() {
        mSeeker.setProgress(mPlayer.getCurrentPosition());
        mStatusText.setText(ru.prirelix.util.DateHelper.timeToStr(mPlayer.getCurrentPosition()));
        mStatusText2.setText(ru.prirelix.util.DateHelper.timeToStr(mPlayer.getDuration()));
    }

    @Override
    public void onPause() {
        // Leaving the screen moves the machine to a resting state. A download is cancelled and
        // reset to idle, a preparing player is dropped to idle, and playback is paused; paused and
        // idle states are kept.
        switch (mPlayState) {
        case 1:
            if (mDownloader != null)
                mDownloader.cancel(true);
            SetPlayState(0);
            break;
        case 2:
            SetPlayState(0);
            break;
        case 4:
            SetPlayState(3);
            break;
        default:
             break;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        int state = mPlayState;
        super.onResume();
    }

    /**
     * Posts the change to the UI thread because callers include onPostExecute and MediaPlayer
     * listeners; when called on the UI thread it runs at once.
     */
    private void SetPlayState(final int NewPlayState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SetPlayStateInner(NewPlayState);
            }
        });
    }

    private void SetPlayStateInner(int NewPlayState) {
        // Requesting the current state again has no effect. State 5 can still be requested
        // repeatedly because it stores 3 rather than 5.
        if (mPlayState != NewPlayState) {
            mPlayState = NewPlayState;

            switch (NewPlayState) {
            case 0:
                // Idle: the button goes back to starting downloads, and the progress bar at 0
                // replaces the seek bar.
                mPlayButton.setOnClickListener(mDownloadListener);
                mStatusText.setText("");
                mSeeker.setVisibility(View.INVISIBLE);
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadProgress.setProgress(0);
                mPlayButton.setEnabled(true);
                break;
            case 1:
                // Downloading: the button is disabled so a second task cannot start.
                Resources res = getResources();
                mStatusText.setText(res.getString(R.string.view_record_play_connecting));
                mPlayButton.setEnabled(false);
                break;
            case 2:
                mPlayButton.setOnClickListener(mPlayListener);
                mDownloadProgress.setVisibility(View.INVISIBLE);
                mSeeker.setVisibility(View.VISIBLE);
                // The button stays disabled while preparing. It is re-enabled through state 5,
                // which onPrepared triggers, or by a return to state 0 when setup fails.
                mPlayButton.setEnabled(false);

                boolean failed = false;
                try {
                    // reset returns the player to its idle state so setDataSource is allowed after
                    // an earlier playback; prepareAsync returns at once, and onPrepared continues
                    // the sequence.
                    mPlayer.reset();
                    mPlayer.setOnPreparedListener(mMediaPrepareListener);
                    mPlayer.setOnCompletionListener(mMediaCompletionListener);
                    mPlayer.setOnSeekCompleteListener(mMediaSeekCompleteListener);
                    mPlayer.setDataSource(mCurrentMP3);
                    mPlayer.prepareAsync();
                } catch (IllegalArgumentException ignored) {
                    failed = true;
                } catch (IllegalStateException ignored) {
                    failed = true;
                } catch (IOException ignored) {
                    failed = true;
                }
                // On failure the machine drops to idle; the error text is set after that call
                // because state 0 clears the status text.
                if (failed) {
                    SetPlayStateInner(0);
                    mStatusText.setText(getResources().getString(R.string.view_record_play_error));
                }
                break;

            // Paused shows the play icon and playing shows the pause icon, so the icon offers the
            // other action.
            case 3:
                mPlayer.pause();
                mPlayButton.setBackgroundResource(R.drawable.tut_play);
                break;
            case 4:
                mPlayer.start();
                mPlayButton.setBackgroundResource(R.drawable.tut_pause);
                break;
            case 5:
                mPlayButton.setEnabled(true);
                mPlayButton.setBackgroundResource(R.drawable.tut_play);
                mStatusText.setText("0:00");
                mStatusText2.setText(ru.prirelix.util.DateHelper.timeToStr(mPlayer.getDuration()));
                mSeeker.setMax(mPlayer.getDuration());
                mSeeker.setProgress(0);
                // The state is stored as 3, not 5, so the play button's toggle works and a later
                // state 5 request is not skipped by the equality check.
                mPlayState = 3;
                break;
           default:
                break;
            }
        }
    }
}
