/*
 * Shows a payment summary screen: the current debt or balance, and which phone the payment will be
 * made from. Two loaders run side by side. Loader 1 fetches the balance through BillingService and
 * fills the screen. Loader 0 reads the user's phones through PhoneReadCommand and picks the pay
 * phone. The host activity must implement IPaymentPage, which receives the chosen phone and each
 * loaded balance. After each successful balance load the fragment may schedule another one 15
 * seconds later, which turns into polling while the billing status calls for it.
 */
package ru.prirelix.ui.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Phone;
import ru.prirelix.api.phone.PhoneReadCommand;
import ru.prirelix.api.response.BalanceResponse;
import ru.prirelix.api.response.PhoneResponse;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.srv.BillingService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.FontUtil;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;

public class SummaryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<BalanceResponse> {
    /**
     * Last non-null balance loaded. It stays null until the first success, so onCreateLoader shows
     * the full progress view only for the first load.
     */
    private BalanceResponse balanceResponse;
    /**
     * Copied from every loaded balance; a positive value alone keeps the periodic refresh going in
     * refreshItems.
     */
    private int paymentTimeout;
    /**
     * Digits of the selected pay phone, without the leading "+". It is restored from saved state,
     * but onStart overwrites it with the profile phone, and a primary paid phone from the phone
     * list overwrites it again.
     */
    private String phoneNumber;
    private RelativeLayout topLayout;
    private AQuery aq;
    private IPaymentPage callback;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "value" must match the one read back in onCreate.
        outState.putString("value", phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.phoneNumber = savedInstanceState.getString("value");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            // The host is cast once here and then used for onPhoneSet and onPaymentResult. A host
            // of the wrong type fails at attach time rather than later.
            callback = (IPaymentPage) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IPaymentPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_status_info, container, false);

        topLayout = (RelativeLayout)view.findViewById(R.id.payment_status_top_layout);
        aq = new AQuery(view);
        aq.id(R.id.icon_text).typeface(FontUtil.getBudaTypeface());
        aq.id(R.id.phone_icon).typeface(FontUtil.getBudaTypeface());
        aq.id(R.id.phone_layout).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneSelectorDialog();
            }
        });
        return view;
    }

    /**
     * Labels are built in the same order as phones, so the dialog's index can be passed straight
     * to phones.get(which).
     */
    private String [] getPhonesList() {
        List<String> list = new ArrayList<String>();
        for(Phone phone: phones) {
            list.add(phone.getPhone());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the position of phoneNumber in phones, or -1 when it is absent or the list is empty.
     * With -1 the single-choice dialog starts with no item checked. Example: phones [A, B] with
     * phoneNumber B gives 1.
     */
    private int getPhoneIndexFromList() {
        int index = 0;
        for(Phone phone: phones) {
            if (phone.getPhone().equals(this.phoneNumber)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Updates only the local number and the host; the caller must call redrawPhone to refresh the
     * label.
     */
    private void changePhone(Phone phone) {
        this.phoneNumber = phone.getPhone();
        callback.onPhoneSet(phone);
    }

    private void showPhoneSelectorDialog() {
        FlurryAgent.logEvent("Show payment phone dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_pay_phone));
        builder.setSingleChoiceItems(getPhonesList(), getPhoneIndexFromList(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Checks the index against a freshly built list before reading phones. A selection
            // outside it just closes the dialog.
            if (which >= 0 && which < getPhonesList().length) {
                FlurryAgent.logEvent("Set new payment phone");
                changePhone(phones.get(which));
                redrawPhone();
            }
            dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Preferences preferences = getPreferences();
        // The profile phone is the default each time the fragment starts. It may be replaced once
        // the phone list arrives.
        if (preferences.getProfile() != null) {
            phoneNumber = preferences.getProfile().getPhone();
        }
        loadInfo();
    }

    private void loadInfo() {
        // restartLoader drops any earlier loader with the same id, so each onStart triggers fresh
        // balance (id 1) and phone (id 0) loads.
        loadBalance();
        getLoaderManager().restartLoader(0, new Bundle(), phonesCallbacks);
    }

    private void loadBalance() {
        getLoaderManager().restartLoader(1, new Bundle(), this);
    }

    private void redrawPhone() {
        String phoneText = getActivity().getString(R.string.payment_phone) + " +" + phoneNumber;
        aq.id(R.id.phone).text(phoneText);
    }

    @Override
    public Loader<BalanceResponse> onCreateLoader(int id, Bundle args) {
        refreshInProgress(true);
        // Later refreshes keep the old content on screen and signal only through
        // refreshInProgress.
        if (balanceResponse == null) {
            showLoadProgress();
        }
        return new ThrowableLoader<BalanceResponse>(getActivity(), null) {
            @Override
            public BalanceResponse loadData() throws Exception {
                // Through BillingService, so the stored debt and its status (waiting, then paid)
                // follow each load.
                return new BillingService(getActivity()).fetchBalance();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<BalanceResponse> loader, BalanceResponse data) {
        // A failed load shows the error view and does not call queueRefresh, so polling stops
        // after an error.
        Exception exception = getException(loader);
        if (exception != null) {
            int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
            aq.id(R.id.error_message).text(errorResId);
            showErrorMessage();
            refreshInProgress(false);
        } else {
            LogUtils.d(SummaryFragment.class.getName(), "user balance loaded: " + data);
            showContent();
            refreshInProgress(false);
            // With null data the content view is shown, but nothing is updated and no refresh is
            // queued.
            if (data != null) {
                balanceResponse = data;
                paymentTimeout = data.getPaymentTimeout();
                // The next refresh is scheduled before the host and the views are updated with
                // this result.
                queueRefresh();
                callback.onPaymentResult(data);
                showProfile(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<BalanceResponse> loader) {
        refreshInProgress(false);
        showContent();
    }

    private void showProfile(BalanceResponse data) {
        BillingService billingService = new BillingService(getActivity());
        BillingDebtStatus billingDebtStatus = billingService.getBillingDebtStatus();
        // True when billing reports a debt state other than NO or PAID, yet nothing is owed.
        // Example: SOFT with owes 0 gives true; PAID with owes 0 gives false.
        boolean allRecordsInAbuseState = billingDebtStatus != BillingDebtStatus.NO && billingDebtStatus != BillingDebtStatus.PAID && data.getOwes_money() == 0;
        // An unsuccessful response shows its first error alert, or a fixed fallback text, and
        // hides the detail layouts and the phone selector.
        if (!data.isSuccess()) {
            String alert;
            if (data.getErrors().size() > 0) {
                alert = data.getErrors().iterator().next().getAlert();
            } else {
                alert = "Баланс неизвестен";
            }
            aq.id(R.id.date_text).text(alert);
            aq.id(R.id.info_layout_1).visibility(View.INVISIBLE);
            aq.id(R.id.info_layout_2).visibility(View.INVISIBLE);
            aq.find(R.id.phone_layout).visibility(View.INVISIBLE);
        } else {
            // Any status but NO fills in the debt details and recolours the header.
            if (billingDebtStatus != BillingDebtStatus.NO) {
                if (data.getPaymentStatus() != null) {
                    aq.id(R.id.date_text).text(data.getPaymentStatus().getTitle());
                    aq.id(R.id.warning_text).text(data.getPaymentStatus().getMessage());
                }
                // The casts drop fractions, so 149.9 owed is shown as "149".
                aq.id(R.id.balance_number).text(Integer.toString(((int) data.getOwes_money())));
                aq.id(R.id.minute_cost).text("стоимость одной минуты " + ((int) data.getCost_per_min()) + " " + data.getCurrency_name());
                aq.id(R.id.unpaid_minutes).text(Integer.toString(data.getMinutes()));
                aq.id(R.id.unpaid_minutes_description).text("дополнительных минут в "+
                        StringUtils.getPluralString(data.getUnpaidCallsNumber(), "разговорe", "разговорах", "разговорах"));
                aq.id(R.id.unpaid_minutes_self).text(StringUtils.getPluralString(data.getMinutesSelf(),
                        "минута", "минуты", "минут") + " за себя");
                // Minutes spent for the other party are the total minus own minutes. Example: 10
                // total and 4 self gives 6.
                int minutesForOther = data.getMinutes() - data.getMinutesSelf();
                aq.id(R.id.unpaid_minutes_other).text(StringUtils.getPluralString(minutesForOther,
                        "минута", "минуты", "минут") + " за собеседника");
                aq.id(R.id.info_layout_0).visibility(View.GONE);
                redrawTopLayout();
            }
            // Runs after the block above. In the abuse case the debt details were already filled,
            // but their layouts are hidden again and the no-debt panel is shown instead.
            if (billingDebtStatus == BillingDebtStatus.NO || allRecordsInAbuseState) {
                aq.id(R.id.info_layout_1).visibility(View.INVISIBLE);
                aq.id(R.id.info_layout_2).visibility(View.INVISIBLE);
                aq.find(R.id.phone_layout).visibility(View.INVISIBLE);
                aq.id(R.id.date_text).text(getActivity().getString(R.string.you_dont_have_unpaid_records));
                aq.id(R.id.warning_text).visibility(View.GONE);
                aq.id(R.id.minute_cost_2).text("стоимость одной минуты " + ((int) data.getCost_per_min()) + " " + data.getCurrency_name());
                aq.id(R.id.info_layout_0).visibility(View.VISIBLE);
                if (allRecordsInAbuseState) {
                    aq.id(R.id.date_text).text(getActivity().getString(R.string.all_records_in_abuse_state));
                }
            }
        }
    }

    private void redrawTopLayout() {
        BillingService billingService = new BillingService(getActivity());
        BillingDebtStatus billingDebtStatus = billingService.getBillingDebtStatus();
        // These defaults apply to any status other than SOFT, HARD or TECH.
        int backColor = R.color.like_black;
        int textColor = R.color.like_white;
        switch (billingDebtStatus) {
            case SOFT: backColor = R.color.payment_soft_bg_color; textColor = R.color.dark; break;
            case HARD: backColor = R.color.payment_hard_bg_color; textColor = R.color.like_white; break;
            case TECH: backColor = R.color.payment_tech_bg_color; textColor = R.color.like_white; break;
        }
        topLayout.setBackgroundColor(getResources().getColor(backColor));
        aq.id(R.id.warning_text).textColor(getResources().getColor(textColor));
        aq.id(R.id.icon_text).textColor(getResources().getColor(textColor));
        aq.id(R.id.date_text).textColor(getResources().getColor(textColor));
    }

    private void queueRefresh() {
        // A refresh is scheduled only while the fragment is attached and visible.
        if (getActivity() != null && isVisible()) {
            // The Handler posts to the looper of the calling thread. The posted runnable is never
            // removed, so refreshItems repeats the visibility check when it fires.
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            refreshItems();
                        }
                    }, 15000L);
        }
    }

    private void refreshItems() {
        if (getActivity() != null && isVisible()) {
            BillingService billingService = new BillingService(getActivity());
            // Completes the cycle loadBalance → onLoadFinished → queueRefresh → refreshItems →
            // loadBalance. It repeats every 15 seconds while the status is WAITING or PAID, or the
            // timeout is positive.
            if (billingService.getBillingDebtStatus() == BillingDebtStatus.WAITING ||
                    billingService.getBillingDebtStatus() == BillingDebtStatus.PAID || paymentTimeout > 0) {
                LogUtils.d(SummaryFragment.class.getName(), "refreshItems: call loadBalance()");
                loadBalance();
            }
        }
    }

    /**
     * Only confirmed phones, in response order. The list is empty until the phone loader succeeds
     * and is shared with the selector dialog.
     */
    private List<Phone> phones = new ArrayList<Phone>();
    protected LoaderManager.LoaderCallbacks<PhoneResponse> phonesCallbacks = new LoaderManager.LoaderCallbacks<PhoneResponse>() {

        @Override
        public Loader<PhoneResponse> onCreateLoader(int id, Bundle args) {
            refreshInProgress(true);

            return new ThrowableLoader<PhoneResponse>(getActivity(), null) {
                @Override
                public PhoneResponse loadData() throws Exception {
                    PhoneReadCommand cmd = new PhoneReadCommand(getActivity());
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PhoneResponse> responseLoader, PhoneResponse response) {
            refreshInProgress(false);
            if (response != null) {
                if (response.isSuccess() && response.getPhones() != null) {
                    // The list is rebuilt from scratch on every successful response, so any index
                    // the dialog held is matched against the new contents.
                    phones.clear();
                    for (Phone phone : response.getPhones()) {
                        if (phone.getIsConfirmed()) {
                            phones.add(phone);
                            // Each primary paid phone is reported to the host; if several are
                            // marked, the last one stays selected.
                            if (phone.isPrimaryPaid()) {
                                changePhone(phone);
                            }
                        }
                    }
                    // The label is redrawn even when no primary paid phone was found, showing the
                    // profile or earlier selection.
                    redrawPhone();
                } else {
                    // A failed response keeps the previous phone list and shows its first error as
                    // a toast.
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<PhoneResponse> responseLoader) {
            refreshInProgress(false);
            getActivity().supportInvalidateOptionsMenu();
            showContent();
        }
    };
}
