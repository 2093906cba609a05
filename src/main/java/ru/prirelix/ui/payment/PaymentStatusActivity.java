/*
 * Shows a two-tab payment screen and lets the user pay the outstanding call debt for a phone. The
 * pager adapter supplies a summary tab and an unpaid-records tab. The activity receives the phone
 * through onPhoneSet, and the owed amount and timeout through onPaymentResult; these drive the pay
 * button's label and visibility. A click either runs the pay loader with the stored phone id or,
 * while a timeout is set, shows a dialog. On a successful payment the debt status becomes WAITING,
 * a local broadcast announces it and the pager is rebuilt on the current tab.
 */
package ru.prirelix.ui.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.domain.Phone;
import ru.prirelix.api.profile.PayMinutesCommand;
import ru.prirelix.api.response.BalanceResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.srv.BillingService;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagerActivity;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.ViewPager;
import ru.prirelix.util.DateParser;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;

public class PaymentStatusActivity extends PagerActivity implements OnItemSelectedListener, IPaymentPage {


    /**
     * Amount owed from the last balance response; it stays 0 until onPaymentResult runs, and while
     * it is 0 onBalanceUpdate hides the pay button.
     */
    private double moneyHaveToPaid;

    private PaymentStatusPagerAdapter adapter;
    private ViewPager pager;
    private TabPageIndicator indicator;
    private Button payButton;
    /**
     * Selected tab, kept across recreation and reused when the pager is rebuilt after a payment.
     */
    private int tabPosition = 0;
    /**
     * Taken from the last balance response; 0 lets a click pay at once, and any other value shows
     * the timeout dialog instead.
     */
    private int paymentTimeout;


    /**
     * Phone to pay for; it is -1 until onPhoneSet or saved state supplies one, and it is passed
     * unchanged to the pay command.
     */
    private int phoneId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        LogUtils.d(PaymentStatusActivity.class.getName(), "onCreate");
        setContentView(R.layout.payment_status_activity);
        setTitle(getString(R.string.minutes));
        // Restores under the same keys onSaveInstanceState writes; this must precede
        // createPagerAndIndicator so the saved tab is the one selected.
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("tabPosition");
            phoneId = savedInstanceState.getInt("id");
        }
        indicator = (TabPageIndicator) findViewById(R.id.tpi_header);
        pager = (ViewPager) findViewById(R.id.vp_pages);
        payButton = (Button) findViewById(R.id.pay_button);

        createPagerAndIndicator();

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paymentTimeout == 0) {
                    pay();
                } else {
                    showTimeoutDialog();
                }
                FlurryAgent.logEvent("Click the pay button");
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Map<String, String> params = new HashMap<String, String>();
        // The status is read when the screen opens, so the event records it as it was before any
        // payment made here.
        params.put("Debt status", getBillingDebtStatus().getLabel());
        FlurryAgent.logEvent("Open payment page", params);
    }

    private void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(R.string.payment_timeout_prefix);
        // The message is the prefix followed by the value and period label that DateParser derives
        // from the raw timeout.
        DateParser.DateDifference dateDifference = DateParser.getPastString(paymentTimeout);
        msg = msg + " " + dateDifference.getValue() + " " + dateDifference.getPeriodType().getLabel();
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Builds a fresh adapter on each call, so calling it again after a payment recreates the tabs
     * and their titles from current data. The activity listens through the indicator, which
     * forwards pager changes to onPageSelected.
     */
    private void createPagerAndIndicator() {
        adapter = new PaymentStatusPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(pager);
        pager.scheduleSetItem(tabPosition);
    }

    @Override
    public void onPhoneSet(Phone phone) {
        phoneId = phone.getId();
        LogUtils.d(PaymentStatusActivity.class.getName(), "onPhoneSet: " + phoneId + " : " + phone.getPhone());
    }

    /**
     * Restarting loader 0 discards the loader of any earlier request, so a repeated click starts a
     * new command instead of reusing a delivered result.
     */
    private void pay() {
        Bundle args = new Bundle();
        args.putInt("id", phoneId);
        getSupportLoaderManager().restartLoader(0, args, payCallbacks);
    }

    protected LoaderManager.LoaderCallbacks<Response> payCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(PaymentStatusActivity.this, null) {

                @Override
                public Response loadData() throws Exception {
                    PayMinutesCommand cmd = new PayMinutesCommand(PaymentStatusActivity.this);
                    // Reads the id from the bundle captured when the loader was created, so a
                    // later onPhoneSet does not change a request already started.
                    cmd.setPhoneId(bundle.getInt("id"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {

            // A null response skips every update and only clears the progress state below.
            if (response != null) {
                if (response.isSuccess()) {
                    BillingService service = new BillingService(PaymentStatusActivity.this);
                    // Marks the debt as awaiting payment before onBalanceUpdate reads the status
                    // back; the side menu's payment row follows.
                    service.setBillingDebtStatus(BillingDebtStatus.WAITING);
                    LocalBroadcastManager.getInstance(PaymentStatusActivity.this).sendBroadcast(new Intent(BroadcastEvent.DEBT_STATUS_CHANGED.getAction()));
                    onBalanceUpdate();
                    // Rebuilding the pager refreshes the unpaid-records tab and reselects
                    // tabPosition.
                    createPagerAndIndicator();
                    Toast.makeText(PaymentStatusActivity.this, "Вам отправлена СМС", Toast.LENGTH_LONG).show();
                } else {
                    // On failure only the first error is shown, and the stored debt status is left
                    // as it was.
                    Toast.makeText(PaymentStatusActivity.this, response.getFirstError(), Toast.LENGTH_LONG).show();
                }
                supportInvalidateOptionsMenu();
            }
            // Progress is cleared in every case, including a null response.
            refreshInProgress(false);
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };

    private String getButtonTitle() {
        // The debt is cast to int, so a fractional part is dropped: 149.9 shows as 149. The
        // unpaid-record count chooses among the three noun forms passed in.
        return getString(R.string.payment_pay_button_title) + " " + (int) mDB.GetPaymentDebt() + " " + mDB.GetPaymentCurrency() + " за " + StringUtils.getPluralString(mDB.getUnpaidRecordsNumber(), "разговор", "разговора", "разговоров");
    }

    /**
     * Trace: with status WAITING after a payment and moneyHaveToPaid 150.0, the button stays
     * visible. Status NO or PAID, or an amount of 0, hides it whatever the other values are.
     */
    private void onBalanceUpdate() {
        payButton.setText(getButtonTitle());
        BillingDebtStatus billingDebtStatus = getBillingDebtStatus();
        if (
                        billingDebtStatus == BillingDebtStatus.NO ||
                        billingDebtStatus == BillingDebtStatus.PAID ||
                        moneyHaveToPaid == 0
                ) {
            payButton.setVisibility(View.GONE);
        } else {
            payButton.setVisibility(View.VISIBLE);
        }
    }

    private BillingDebtStatus getBillingDebtStatus() {
        // A new BillingService is created on each call, so the status is read fresh rather than
        // held in the activity.
        return new BillingService(this).getBillingDebtStatus();
    }

    @Override
    public void onItemSelected(Bundle args) { }

    @Override
    public void onPaymentResult(BalanceResponse balanceResponse) {
        // The button is refreshed from these values. The indicator's notifyDataSetChanged rebuilds
        // the tabs, so the details title re-reads the unpaid count.
        paymentTimeout = balanceResponse.getPaymentTimeout();
        moneyHaveToPaid = balanceResponse.getOwes_money();
        onBalanceUpdate();
        indicator.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read back in onCreate.
        outState.putInt("tabPosition", tabPosition);
        outState.putInt("id", phoneId);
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
        // Position 0 is the summary tab; every other position counts as details, matching the
        // adapter's two pages.
        switch (position) {
            case 0:
                event += " payment summary page";
                break;
            default:
                event += " payment details page";
                break;
        }
        FlurryAgent.logEvent(event);
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

}
