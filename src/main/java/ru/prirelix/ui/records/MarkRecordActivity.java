package ru.prirelix.ui.records;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.record.AbuseRejectCommand;
import ru.prirelix.api.record.PaymentAbuseCommand;
import ru.prirelix.api.record.RecordsRateCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.AbuseStatus;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.PushType;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DateHelper;

/**
 * Shows one private record and lets the user rate it, skip rating, or dispute its payment. Which
 * buttons appear depends on the list the record was opened from (recordSelectorReferer).
 */
public class MarkRecordActivity extends BaseRecordActivity {

    private RecordSelector recordSelectorReferer;
    private Button markButton, skipButton, publishButton, paymentErrorButton;
    private int tmpRating;
    private boolean inAbuse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_record_view);

        findViews();
        preparePlayer();

        showPersonalInfo();

        // Opened from a notification with no record yet: the record is fetched by id. renderRecord
        // runs again once it arrives.
        if (record == null && getIntent().getExtras().containsKey("target.id")) {
            // нотификация с оценкой звонка
            PushType pushType = (PushType) getIntent().getExtras().get("push_type");
            int recordId = getIntent().getExtras().getInt("target.id");
            Map<String, String> params = new HashMap<String, String>();
            // Notifications without a push_type extra are logged under the fixed label
            // "AlarmCallInfoCommand".
            params.put("Push Type", (pushType != null) ? pushType.getLabel() : "AlarmCallInfoCommand");
            FlurryAgent.logEvent("Mark record open from notification", params);
            loadRecord(recordId);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("enumeration")) {
            recordSelectorReferer = (RecordSelector) savedInstanceState.getSerializable("enumeration");
        }
        // Read after the saved state, so an "enumeration" intent extra wins over the saved one.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("enumeration")) {
            recordSelectorReferer = (RecordSelector) getIntent().getExtras().getSerializable("enumeration");
        }
        // With neither source present, the screen behaves as if opened from the MY list.
        if (recordSelectorReferer == null) {
            recordSelectorReferer = RecordSelector.MY;
        }

        markButton = (Button) findViewById(R.id.mark_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        publishButton = (Button) findViewById(R.id.publish_button);
        paymentErrorButton = (Button) findViewById(R.id.payment_error_button);

        findViewById(R.id.scrollView).setBackgroundColor(getResources().getColor(R.color.like_black));
        findViewById(R.id.bottom_control_bar).setBackgroundColor(getResources().getColor(R.color.like_black));

        markButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_selector));
        skipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
        publishButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_selector));
        paymentErrorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
        // Does nothing while record is still null. renderRecord calls it again after loading.
        renderButtons();

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });
        paymentErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inAbuse is set by renderButtons, so the same button either withdraws an existing
                // complaint or starts a new one.
                if (inAbuse) {
                    cancelAbuse();
                } else {
                    openPaymentComplainDialog();
                }
            }
        });

        FlurryAgent.logEvent("Open private record");
    }

    @Override
    void renderRecord() {
        setTitle(getTitleText());
        showPersonalInfo();
        renderButtons();

        // опрос оценки звонка
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("target.id")
                && getIntent().getExtras().containsKey("push_type")) {
            PushType pushType = (PushType) getIntent().getExtras().getSerializable("push_type");
            if (pushType == PushType.RECORD_VOTE_REQUEST) {
                showRatingDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loader id 0 is shared with abuse() and vote(). restartLoader drops any earlier loader under
     * that id, so only the latest of these requests reports back.
     */
    private void cancelAbuse() {
        Bundle b = new Bundle();
        b.putInt("id", record.getId());
        this.getSupportLoaderManager().restartLoader(0, b, abuseRejectCallbacks);
    }

    private void openPaymentComplainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.payment_complain_dialog));
        builder.setItems(getResources().getStringArray(R.array.payment_complain_reasons), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Items 0 to 4 map by index to payment_complain_reasons_codes, so both arrays must
                // stay in the same order. Item 5 is the free-text option.
                if (which >= 0 && which < 5) {
                    String[] reasonCodes = getResources().getStringArray(R.array.payment_complain_reasons_codes);
                    abuse(reasonCodes[which]);
                } else if (which == 5) {
                    showCustomReasonDialog();
                }
            }
        });
        builder.show();
    }

    private void showCustomReasonDialog() {
        final View abuseDialog = getLayoutInflater().inflate(R.layout.edit_text, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.payment_complain_dialog));
        builder.setPositiveButton(
                getString(R.string.feedbackBtn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ввод причины захвата оплаты
                        EditText editText = (EditText) abuseDialog.findViewById(R.id.edit_text);
                        String text = editText.getText().toString();
                        // An empty reason sends nothing, and the dialog simply closes.
                        if (StringUtils.isNotEmpty(text)) {
                            abuse(text);
                        }
                    }
                }
        );

        builder.setView(abuseDialog);
        builder.show();
    }

    /**
     * Передаем на сервер причину захвата оплаты
     * @param reason причина
     */
    private void abuse(String reason) {
        Bundle b = new Bundle();
        b.putString("value", reason);
        b.putInt("id", record.getId());
        this.getSupportLoaderManager().restartLoader(0, b, abuseCallbacks);
    }

    /**
     * пропуск оценки записи
     */
    private void skip() {
        // -1 marks the record as handled without a rating. The vote loader sends no vote for it
        // because the value is not above 0.
        tmpRating = -1;
        Bundle b = new Bundle();
        b.putFloat("value", -1);
        b.putInt("id", record.getId());
        // Loader id 1 keeps a skip separate from the id 0 loader used by rating and abuse
        // requests.
        this.getSupportLoaderManager().restartLoader(1, b, voteCallbacks);
    }

    /**
     * оценка записи
     */
    private void showRatingDialog() {
        final View ratingDialog = getLayoutInflater().inflate(R.layout.rating_bar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.record_estimate_person));
        builder.setPositiveButton(getString(R.string.estimate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RatingBar ratingBar = (RatingBar) ratingDialog.findViewById(R.id.rating_bar);
                float rating = ratingBar.getRating();
                // Zero stars sends nothing.
                if (rating > 0) {
                    vote(rating);
                }
            }
        });
        builder.setView(ratingDialog);
        builder.show();
    }

    /**
     * Рейтинг записи
     *
     * @param rating оценка
     */
    private void vote(float rating) {
        // The rating is truncated, so a half-star value like 3.5 is stored locally as 3. The
        // loader sends the same truncated 3.
        tmpRating = (int) rating;
        Bundle b = new Bundle();
        b.putFloat("value", rating);
        b.putInt("id", record.getId());
        this.getSupportLoaderManager().restartLoader(0, b, voteCallbacks);
    }

    private void renderButtons() {
        if (record != null) {
            // A vote of 0 means not yet handled. Both a rating (1 and up) and a skip (-1) count as
            // voted, which shows the publish button instead.
            boolean notVoted = record.getVote() == 0;

            if (recordSelectorReferer != null) {
                // Only the NOT_PAID list shows the payment error button. There it is the only
                // button shown.
                paymentErrorButton.setVisibility(recordSelectorReferer == RecordSelector.NOT_PAID ? View.VISIBLE : View.GONE);
                switch (recordSelectorReferer) {
                    case NOT_PAID:
                        publishButton.setVisibility(View.GONE);
                        markButton.setVisibility(View.GONE);
                        skipButton.setVisibility(View.GONE);
                        if (record.getPaidStatus() != null && record.getPaidStatus().getAbuseStatus() != null) {
                            AbuseStatus abuseStatus = record.getPaidStatus().getAbuseStatus();
                            // ABUSE and WAIT both count as an open complaint, so the button is
                            // relabelled to cancel it.
                            if (abuseStatus == AbuseStatus.ABUSE || abuseStatus == AbuseStatus.WAIT) {
                                paymentErrorButton.setText(getString(R.string.cancel_abuse));
                                inAbuse = true;
                            }
                        }
                        break;
                    default:
                        // Before voting, mark and skip are shown. After voting, only publish is
                        // shown.
                        publishButton.setVisibility(notVoted ? View.GONE : View.VISIBLE);
                        markButton.setVisibility(notVoted ? View.VISIBLE : View.GONE);
                        skipButton.setVisibility(notVoted ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Захват оплаты
     */
    protected LoaderManager.LoaderCallbacks<Response> abuseCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(MarkRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    PaymentAbuseCommand command = new PaymentAbuseCommand(MarkRecordActivity.this);
                    command.setId(bundle.getInt("id"));
                    command.setCause(bundle.getString("value"));
                    return command.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            // A null response (failed load) only stops the progress indicator; no message is
            // shown.
            if (data != null) {
                if (data.isSuccess()) {
                    Toast.makeText(MarkRecordActivity.this, getText(R.string.payment_abuse_request_sent), Toast.LENGTH_LONG).show();
                    // The record leaves the current list after a complaint, so the screen closes
                    // instead of re-rendering.
                    finish();
                } else {
                    Toast.makeText(MarkRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
        }
    };

    /**
     * Отмена жалобы на оплату
     */
    protected LoaderManager.LoaderCallbacks<Response> abuseRejectCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(MarkRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    AbuseRejectCommand command = new AbuseRejectCommand(MarkRecordActivity.this);
                    command.setId(bundle.getInt("id"));
                    return command.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if(data != null){
                if(data.isSuccess()){
                    Toast.makeText(MarkRecordActivity.this, getText(R.string.payment_abuse_request_reject), Toast.LENGTH_LONG).show();
                    // On success the screen closes, the same as after filing a complaint.
                    finish();
                }else{
                    Toast.makeText(MarkRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
        }
    };


    /**
     * рейтинг записи
     */
    protected LoaderManager.LoaderCallbacks<Response> voteCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(MarkRecordActivity.this, null) {
                @Override
                public Response loadData() throws Exception {
                    // The float from the bundle is truncated again here. A skip's -1 fails the
                    // check below, so the request carries no vote.
                    int rating = (int) bundle.getFloat("value");
                    RecordsRateCommand command = new RecordsRateCommand(MarkRecordActivity.this);
                    command.setId(bundle.getInt("id"));
                    if (rating > 0) {
                        command.setVote(rating);
                    }
                    command.setType("private");
                    command.setUtcOffset(DateHelper.getUtcOffset());
                    return command.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response data) {
            refreshInProgress(false);
            if (data != null) {
                if (data.isSuccess()) {
                    // The server response is not read back. tmpRating from vote() or skip()
                    // becomes the local vote, and the buttons re-render from it.
                    record.setVote(tmpRating);
                    renderButtons();
                    // уменьшить на 1 мои запросы
                    Preferences preferences = getPreferences();
                    // The pending request counter never goes below 0. The broadcast lets
                    // MyRecordsListActivity redraw its tab titles with the new count.
                    if (preferences.getMyRequestsCount() > 0) {
                        preferences.setMyRequestsCount(preferences.getMyRequestsCount() - 1);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                new Intent(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
                    }
                } else {
                    Toast.makeText(MarkRecordActivity.this, data.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
        }
    };

    @Override
    protected boolean isRootActivity() {
        return false;
    }
}
