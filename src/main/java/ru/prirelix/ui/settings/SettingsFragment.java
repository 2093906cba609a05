/*
 * Shows and edits account settings: e-mail and SMS subscriptions, paid minutes, English language
 * and the robot-call transport (push or GSM), plus a paid-minutes block that depends on the
 * balance. Every server call runs in a ThrowableLoader started with restartLoader under a fixed
 * id, and each LoaderCallbacks object updates the shared fields and, through aq, the views when
 * its result arrives. Taps reach onClick, which changes local state first and then starts the
 * matching loader. Switching to push first makes this device the main client, then sets the
 * transport, then may download robot defaults. That download is tracked by the downloads counter,
 * which the loader thread sets and the FILE_DOWNLOADED receiver counts down; the receiver is
 * registered only between onResume and onPause.
 */
package ru.prirelix.ui.settings;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.prirelix.R;
import ru.prirelix.activity.PhoneManagerActivity;
import ru.prirelix.api.domain.Lang;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.profile.BalanceCommand;
import ru.prirelix.api.profile.ClientMainCommand;
import ru.prirelix.api.profile.ClientTransportCommand;
import ru.prirelix.api.profile.GetStateMinutesCommand;
import ru.prirelix.api.profile.LangEditCommand;
import ru.prirelix.api.profile.ProfileReadCommand;
import ru.prirelix.api.profile.ProfileUpdateSimpleCommand;
import ru.prirelix.api.profile.SetStateMinutesCommand;
import ru.prirelix.api.response.BalanceResponse;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.api.response.StateMinutesResponse;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.MainClient;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.market.RobotFragment;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;
import ru.prirelix.utils.DB;

/**
 * Implements OnClickListener so that each checkbox listed in ids reports its taps to onClick.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Profile shown on screen; null until the profile loader succeeds or state is restored, and
     * while it is null onClick ignores every tap.
     */
    private Profile profile;
    /**
     * Server state of the paid-minutes option, null until known. It is set ahead of the server
     * reply when the user changes it, and flipped back if the update fails.
     */
    private Boolean paidMinutesStatus;
    /**
     * Transport the user asked for last: true means push, false means GSM. setTransportCallbacks
     * reads it when its loader runs, not when the tap happened.
     */
    private boolean transportPush;

    /**
     * Last balance reply, kept across restarts through onSaveInstanceState so that onStart can
     * render it without loading again.
     */
    private BalanceResponse balanceResponse;

    /**
     * Command built by onClick for a subscription tap and picked up by the next
     * setSettingCallbacks loader; it is cleared when that loader finishes or resets.
     */
    private ProfileUpdateSimpleCommand profileUpdateSimpleCommand;
    /**
     * Dialog shown while robot defaults download. The receiver sets it to null once the count
     * reaches zero, which tells the defaults loader's finish callback that no error toast is due.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Number of robot-default downloads still outstanding, shared by the loader thread and the
     * broadcast receiver under the fragment's lock; downloadRobotDefaults starts a new batch only
     * while it is zero.
     */
    private int downloads = 0;

    /**
     * Views whose taps go to onClick; onCreateView registers each one.
     */
    private int[] ids = {
            R.id.subscription_sms,
            R.id.subscription_email,
            R.id.paid_minutes,
            R.id.lang_english,
            R.id.transport_push
    };


    /**
     * Loads the balance on loader id 2; the reply decides whether the paid-minutes block is shown.
     */
    protected LoaderManager.LoaderCallbacks<BalanceResponse> balanceCallbacks = new LoaderManager.LoaderCallbacks<BalanceResponse>() {
        @Override
        public Loader<BalanceResponse> onCreateLoader(int id, Bundle args) {
            return new ThrowableLoader<BalanceResponse>(getActivity(), null) {
                @Override
                public BalanceResponse loadData() throws Exception {
                    BalanceCommand balanceCommand = new BalanceCommand(getActivity());
                    return balanceCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<BalanceResponse> loader, BalanceResponse data) {
            LogUtils.d(SettingsFragment.class.getName(), "user balance loaded: " + data);
            // A null reply is stored as well; renderBalanceResponse then hides the block.
            balanceResponse = data;
            renderBalanceResponse();
        }

        @Override
        public void onLoaderReset(Loader<BalanceResponse> loader) {
        }
    };
    /**
     * Second step of a transport change, on loader id 4, started only after makeMainCallbacks
     * succeeds.
     */
    protected LoaderManager.LoaderCallbacks<Response> setTransportCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int id, Bundle args) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    ClientTransportCommand clientTransportCommand = new ClientTransportCommand(getActivity());
                    // Reads transportPush at load time, so a later tap made before this runs
                    // changes what is sent.
                    clientTransportCommand.setTransportName(transportPush ? "push" : "gsm");
                    return clientTransportCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            refreshInProgress(false);
            if (response != null) {
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                } else {
                    // A successful transport change marks this device as the main client and tells
                    // other listeners through a local broadcast.
                    getPreferences().setMainClient(MainClient.YES);
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
                    if (transportPush) {
                        // Only for push: the toast says alarm management and robot calls will be
                        // available only on this device.
                        Toast.makeText(getActivity(), "Управление будильниками и звонки от роботов будут доступны только на этом устройстве", Toast.LENGTH_LONG).show();
                    }
                    FlurryAgent.logEvent("lrobots_notification_settings");
                    // Robot defaults are fetched only for push and only while the fragment is
                    // visible, and AlarmService decides whether any are needed.
                    if (isVisible() && transportPush) {
                        AlarmService alarmService = new AlarmService(getActivity());
                        if (alarmService.isRobotDownloadRequired()) {
                            downloadRobotDefaults();
                        }
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            refreshInProgress(false);
        }
    };
    /**
     * First step of a transport change, on loader id 5: registers this device as the main client.
     */
    protected LoaderManager.LoaderCallbacks<Response> makeMainCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    ClientMainCommand cmd = new ClientMainCommand(getActivity());
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            refreshInProgress(false);
            // A thrown exception is turned into a string resource, with general_error as the
            // fallback.
            Exception exception = getException(responseLoader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
            } else {
                if (response != null && response.isSuccess()) {
                    // Only on success does the chain go on to set the transport.
                    changeTransportValue();
                } else {
                    Toast.makeText(getActivity(),
                            response != null ? response.getFirstError() : "Ошибка", Toast.LENGTH_LONG)
                            .show();
                }
                // Modules are refetched after any reply, success or not, and after a reset, but
                // not after an exception.
                BackgroundService.fetchModules(getActivity());
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            BackgroundService.fetchModules(getActivity());
        }
    };
    /**
     * Turns English on or off on loader id 3, taking the wanted state from the bundle's "value"
     * key.
     */
    protected LoaderManager.LoaderCallbacks<Response> setLangCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int id, final Bundle args) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    LangEditCommand langEditCommand = new LangEditCommand(getActivity(), args.getBoolean("value"));
                    langEditCommand.setAlias("en");
                    return langEditCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            refreshInProgress(false);
            if (response != null) {
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                } else {
                    // On success the profile is refetched in the background, so the stored langs
                    // follow the change.
                    BackgroundService.fetchProfile(getActivity());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            refreshInProgress(false);
        }
    };
    /**
     * Sends the paid-minutes choice from the bundle's "value" key, on loader id 2.
     */
    protected LoaderManager.LoaderCallbacks<Response> updatePaidCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(final int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    SetStateMinutesCommand command = new SetStateMinutesCommand(getActivity());
                    command.SetIsActive(bundle.getBoolean("value"));
                    return command.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            if (response != null) {
                if (response.isSuccess()) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.setting_saved),Toast.LENGTH_SHORT)
                            .show();
                }else{
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                    // Undoes the value set early by updatePaidMinutesStatus. For example, a
                    // false-to-true tap that the server rejects goes back to false, and
                    // refreshPaidMinutes below then unchecks the box.
                    paidMinutesStatus = paidMinutesStatus ? false:true;
                }
                getActivity().supportInvalidateOptionsMenu();
            } else {
                // The request failed, so the optimistic value is undone as well.
                paidMinutesStatus = paidMinutesStatus ? false:true;
            }
            refreshInProgress(false);
            // Redraws the checkbox and its text from paidMinutesStatus, whichever way the request
            // ended.
            refreshPaidMinutes();
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            getActivity().supportInvalidateOptionsMenu();
            refreshInProgress(false);
        }
    };
    /**
     * Sends one subscription change. Its loader id is the tapped view's id, so the SMS and e-mail
     * changes run as separate loaders.
     */
    protected LoaderManager.LoaderCallbacks<Response> setSettingCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(final int i, final Bundle bundle) {
            refreshInProgress(true);
            // Each loader keeps the command of its own tap, as the other subscription's loader
            // may replace or clear the field meanwhile.
            final ProfileUpdateSimpleCommand command = profileUpdateSimpleCommand;
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    // Without a command the loader yields null, and onLoadFinished then only
                    // clears state.
                    return command != null ? command.getResponse() : null;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            if (response != null) {
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
            // Cleared whatever the reply, so the next tap builds a fresh command.
            profileUpdateSimpleCommand = null;
            refreshInProgress(false);
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            getActivity().supportInvalidateOptionsMenu();
            profileUpdateSimpleCommand = null;
            refreshInProgress(false);
        }
    };
    /**
     * Reads the profile on loader id 0; onStart starts it when no profile is held.
     */
    protected LoaderManager.LoaderCallbacks<ProfileResponse> settingsCallbacks = new LoaderManager.LoaderCallbacks<ProfileResponse>() {
        @Override
        public Loader<ProfileResponse> onCreateLoader(final int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<ProfileResponse>(getActivity(), null) {
                @Override
                public ProfileResponse loadData() throws Exception {
                    ProfileReadCommand profileReadCommand = new ProfileReadCommand(getActivity());
                    return profileReadCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ProfileResponse> responseLoader, ProfileResponse response) {
            Exception exception = getException(responseLoader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                // A load failure shows the error view instead of a toast.
                aq.id(R.id.error_message).text(errorResId);
                showErrorMessage();
            } else {
                if (response != null) {
                    if (response.isSuccess()) {
                        // Stores the profile, which enables onClick, and sets both subscription
                        // boxes.
                        showProfileValues(response.getProfile());
                    } else {
                        Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
                // Content is shown after any reply, even a failed or null one.
                showContent();
            }
        }

        @Override
        public void onLoaderReset(Loader<ProfileResponse> responseLoader) {
            getActivity().supportInvalidateOptionsMenu();
            showContent();
        }
    };
    /**
     * Reads the paid-minutes state on loader id 1.
     */
    protected LoaderManager.LoaderCallbacks<StateMinutesResponse> paidMinutesCallbacks = new LoaderManager.LoaderCallbacks<StateMinutesResponse>() {
        @Override
        public Loader<StateMinutesResponse> onCreateLoader(final int i, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<StateMinutesResponse>(getActivity(), null) {
                @Override
                public StateMinutesResponse loadData() throws Exception {
                    GetStateMinutesCommand getStateMinutesCommand = new GetStateMinutesCommand(getActivity());
                    return getStateMinutesCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<StateMinutesResponse> responseLoader, StateMinutesResponse response) {
            Exception exception = getException(responseLoader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                aq.id(R.id.error_message).text(errorResId);
                showErrorMessage();
            } else {
                if (response != null) {
                    if (response.isSuccess()) {
                        // Only a successful reply sets paidMinutesStatus; after a failure it stays
                        // as it was, which may be null.
                        paidMinutesStatus = response.isActive();
                        refreshPaidMinutes();
                    } else {
                        Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<StateMinutesResponse> responseLoader) {
            getActivity().supportInvalidateOptionsMenu();
        }
    };

    /**
     * Downloads robot defaults on loader id 6, with a progress dialog and a one-minute limit.
     */
    protected LoaderManager.LoaderCallbacks<Response> defaultsCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, Bundle bundle) {
            LogUtils.d(SettingsFragment.class.getName(), "defaultsCallbacks: onCreateLoader");
            progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.loading_robot_defaults));
            progressDialog.show();
            Utils.flurryLogEvent(getActivity(), "lrobots_start_content_downloaded_settings", new HashMap<String, String>());
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    AlarmService alarmService = new AlarmService(getActivity());
                    // downloads is set to the number of downloads started; the receiver counts it
                    // down.
                    // The receiver takes the same lock, so a download that reports before the
                    // count is stored waits for it.
                    synchronized (SettingsFragment.this) {
                        downloads = alarmService.downloadRobotDefaults(alarmService.getRobot());
                    }
                    // The loader waits a fixed 60 seconds and returns nothing; its result is not
                    // read, and only its arrival acts as the timeout.
                    Thread.sleep(60 * 1000);
                    return null;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            // A dialog still present means the receiver did not see the count reach zero within
            // the minute, so the dialog is dismissed with an error toast. If the receiver already
            // cleared it, nothing happens.
            if (progressDialog != null) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            // Same handling when the loader is reset before it finishes.
            if (progressDialog != null) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Inflates the layout, wires the checkboxes, and decides from preferences and phone
     * availability how much of the transport section to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        aq = new AQuery(view);

        for (int id : ids) {
            aq.id(id).clicked(this);
        }

        // The whole transport section is hidden when the main-client feature is disabled, or when
        // the transport is GSM, no main client is set yet and Utils.isPhoneAvailable is false.
        if (getPreferences().isDisableMainClient() ||
                ((!getPreferences().isRobotTransportPush()) && (getPreferences().getMainClient() == MainClient.UNDEFINED) && (!Utils.isPhoneAvailable(getActivity())))
                ) {
            aq.id(R.id.transport_layout).visibility(View.GONE);
        }

        // Only the push checkbox is hidden, and the label is replaced, when no phone is available
        // and either the transport is GSM with a main client already chosen, or the transport is
        // push but this device is not the main client.
        if (((!getPreferences().isRobotTransportPush()) && (getPreferences().getMainClient() != MainClient.UNDEFINED) && (!Utils.isPhoneAvailable(getActivity()))) ||
                ((getPreferences().isRobotTransportPush()) && (getPreferences().getMainClient() == MainClient.NO) && (!Utils.isPhoneAvailable(getActivity())))
                ) {
            aq.id(R.id.transport_push).visibility(View.GONE);

            // The label says robot calls can be enabled only in the main client, followed by that
            // client's name when preferences hold one.
            String text =
                    "Включить возможность принимать звонки от роботов можно только в вашем основном клиенте";
            String mcn   = getPreferences().getMainClientName();


            if (StringUtils.isNotEmpty(mcn)) {
                text +=  " —  " + mcn;
            }
            aq.id(R.id.transport_label).text(text);
        }

        return view;
    }

    /**
     * Fills the screen from held state or starts the loads, then sets the values that come from
     * local storage and preferences.
     */
    @Override
    public void onStart() {
        super.onStart();
        // profile is null on a first start; after a restore it comes from the saved bundle, so no
        // reload is needed.
        if (profile == null) {
            showLoadProgress();
            loadSettings();
            loadPaidMinutesStatus();
        } else {
            showProfileValues(profile);
        }

        DB db = new DB(getActivity());
        // Fills the cost text from three local DB values, in the order of the format string: cost,
        // currency and free-duration text.
        aq.id(R.id.paid_minutes_title_3).text(
                String.format(
                        getActivity().getResources().getString(R.string.profile_payminutes_cost_text),
                        db.GetPaymentCost(),
                        db.GetPaymentCurrency(),
                        db.GetFreeDurationString()
                )
        );

        if (balanceResponse == null) {
            loadBalance();
        } else {
            renderBalanceResponse();
        }

        // This local profile comes from preferences and shadows the field. The English box is only
        // set to checked when a stored lang has alias "en"; otherwise it keeps whatever state it
        // had.
        Profile profile = getPreferences().getProfile();
        if (profile != null) {
            for (Lang lang : profile.getLangs()) {
                if ("en".equals(lang.getAlias())) {
                    aq.id(R.id.lang_english).checked(true);
                }
            }
        }

        // The push box is checked when preferences say push, and left alone otherwise.
        if (preferences.isRobotTransportPush()) {
            aq.id(R.id.transport_push).checked(true);
        }
    }

    private void loadBalance() {
        getLoaderManager().restartLoader(2, new Bundle(), balanceCallbacks);

    }

    /**
     * Shows the paid-minutes block only after a successful balance reply. Otherwise it hides the
     * block and its explanation, and replaces the cost text with the alert of the first error, if
     * there is one.
     */
    private void renderBalanceResponse() {

        if (balanceResponse != null && balanceResponse.isSuccess()) {
            aq.id(R.id.paid_minutes_layout).visibility(View.VISIBLE);
        } else {
            aq.id(R.id.paid_minutes_layout).visibility(View.GONE);
            aq.id(R.id.paid_minutes_title_2).visibility(View.GONE);
            if (balanceResponse != null && balanceResponse.getErrors().size() > 0) {
                aq.id(R.id.paid_minutes_title_3).text(balanceResponse.getErrors().iterator().next().getAlert());
            }
        }
    }

    /**
     * Ignores taps until a profile is held. Paid minutes, transport and language start their own
     * flows and return; the two subscription cases toggle the profile locally, build a command and
     * fall through to setSettingValue.
     */
    @Override
    public void onClick(View v) {
        if (profile != null) {
            switch (v.getId()) {
                case R.id.paid_minutes: {
                    CheckBox checkBox = (CheckBox) v;
                    // The tap has already flipped the box. When the option is on, the box is set
                    // back to checked and the user must confirm turning it off; when it is off or
                    // unknown, it is turned on at once.
                    if (paidMinutesStatus != null && paidMinutesStatus == true) {
                        checkBox.setChecked(true);
                        showPaidMinutesOffConfirmation();
                    } else {
                        updatePaidMinutesStatus(true);
                    }
                    return;
                }
                case R.id.transport_push: {
                    CheckBox checkBox = (CheckBox) v;
                    changeTransport(checkBox.isChecked());
                    return;
                }
                case R.id.lang_english: {
                    CheckBox checkBox = (CheckBox) v;
                    setEnglishLang(checkBox.isChecked());
                    return;
                }
                case R.id.subscription_sms:
                    // Toggles locally first so that the command carries the new value; for
                    // example, SMS on becomes off and the command sends false.
                    profile.setSmsSubscription(!profile.isSmsSubscription());
                    profileUpdateSimpleCommand = new ProfileUpdateSimpleCommand(getActivity());
                    profileUpdateSimpleCommand.setSubscriptionSms(profile.isSmsSubscription());
                    break;
                case R.id.subscription_email:
                    profile.setSubscribed(!profile.isSubscribed());
                    profileUpdateSimpleCommand = new ProfileUpdateSimpleCommand(getActivity());
                    profileUpdateSimpleCommand.setSubscriptionEmail(profile.isSubscribed());
                    break;
            }
            // The view id doubles as the loader id.
            setSettingValue(v.getId());
        }
    }

    /**
     * Stores the wanted transport, then starts the main-client step; the transport itself is set
     * only if that step succeeds.
     */
    private void changeTransport(boolean checked) {
        transportPush = checked;
        makeMainClient();
    }

    private void changeTransportValue() {
        getLoaderManager().restartLoader(4, new Bundle(), setTransportCallbacks);
    }

    private void makeMainClient() {
        getLoaderManager().restartLoader(5, new Bundle(), makeMainCallbacks);
    }

    private void setEnglishLang(boolean checked) {
        Bundle args = new Bundle();
        args.putBoolean("value", checked);
        getLoaderManager().restartLoader(3, args, setLangCallbacks);
    }

    /**
     * Leave keeps the option on and does nothing; turn off sends false.
     */
    private void showPaidMinutesOffConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.paid_off_message));
        builder.setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updatePaidMinutesStatus(false);
            }
        });
        builder.show();
    }


    /**
     * Starts the update, then sets the value and redraws before the reply arrives;
     * updatePaidCallbacks reverses the value on failure.
     */
    private void updatePaidMinutesStatus(boolean status) {
        LogUtils.d(SettingsFragment.class.getName(), "updatePaidMinutesStatus: " + status);
        Bundle params = new Bundle();
        params.putBoolean("value", status);
        getLoaderManager().restartLoader(2, params, updatePaidCallbacks);
        paidMinutesStatus = status;
        refreshPaidMinutes();
    }

    private void setSettingValue(int loaderId) {
        getLoaderManager().restartLoader(loaderId, new Bundle(), setSettingCallbacks);
    }

    private void loadSettings() {
        getLoaderManager().restartLoader(0, new Bundle(), settingsCallbacks);
    }

    /**
     * Stores the profile, which enables taps in onClick, and redraws the subscription boxes.
     */
    private void showProfileValues(Profile profile) {
        this.profile = profile;
        showMainSettings();
    }

    /**
     * Needs paidMinutesStatus to be set, since unboxing a null value throws. Picks the explanation
     * text by the current value.
     */
    private void refreshPaidMinutes() {
        aq.id(R.id.paid_minutes).checked(paidMinutesStatus);
        String txt = "Вы не можете говорить дольше 2-х минут, даже если у вас сложится интересный разговор. Включите эту опцию, чтобы иметь возможность говорить дольше.";
        if (paidMinutesStatus) {
            txt = "Если у вас сложится интересный разговор, вы сможете остаться на связи и говорить дольше.";
        }
        aq.id(R.id.paid_minutes_title_2).text(txt);
    }

    private void loadPaidMinutesStatus() {
        getLoaderManager().restartLoader(1, new Bundle(), paidMinutesCallbacks);
    }


    /**
     * Needs profile to be non-null; both callers set it first.
     */
    private void showMainSettings() {
        aq.id(R.id.subscription_email).checked(profile.isSubscribed());
        aq.id(R.id.subscription_sms).checked(profile.isSmsSubscription());
    }


    /**
     * Saves the three loaded values; an unknown paid-minutes state is saved as false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("profile", profile);
        outState.putBoolean("paidMinutesStatus", paidMinutesStatus == null ? false : paidMinutesStatus);
        outState.putSerializable("balanceResponse", balanceResponse);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored before onStart, so a restored profile skips the reloads there.
        if (savedInstanceState != null) {
            profile = (Profile) savedInstanceState.getSerializable("profile");
            // Restored as a plain boolean, so after a restore the status is known rather than
            // null.
            paidMinutesStatus = savedInstanceState.getBoolean("paidMinutesStatus");
            balanceResponse = (BalanceResponse) savedInstanceState.getSerializable("balanceResponse");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Inflates only into an empty menu, so repeated calls do not add the items twice.
        if (optionsMenu.size() == 0) {
            inflater.inflate(R.menu.settings, optionsMenu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // The phones item opens the phone manager; other items go to the base class.
            case R.id.phones:
                showPhonesManager();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void showPhonesManager() {
        Intent intent = new Intent(getActivity(), PhoneManagerActivity.class);
        startActivity(intent);
    }

    /**
     * The download receiver is active only while the fragment is resumed; downloads that finish
     * while it is paused are not counted down here.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileDownloadedBroadcastReceiver, new IntentFilter(BroadcastEvent.FILE_DOWNLOADED.getAction()));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileDownloadedBroadcastReceiver);
    }

    /**
     * Starts a new download batch only when none is outstanding; while downloads is above zero the
     * call just logs.
     */
    private void downloadRobotDefaults() {
        LogUtils.d(SettingsFragment.class.getName(), "downloadRobotDefaults downloads = " + downloads);
        if (downloads == 0) {
            getLoaderManager().restartLoader(6, new Bundle(), defaultsCallbacks);
        }
    }

    /**
     * Counts down one outstanding download for each FILE_DOWNLOADED broadcast that carries extras,
     * reports failures, and closes the dialog when the count reaches zero.
     */
    BroadcastReceiver fileDownloadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {

                boolean value = intent.getExtras().getBoolean("value");
                int reason = intent.getExtras().getInt("reason");

                synchronized (SettingsFragment.this) {
                    // Kept from going below zero, so extra broadcasts leave the count at zero.
                    if (downloads > 0) {
                        downloads--;
                    }
                }

                LogUtils.d(RobotFragment.class.getName(), "onReceive: value = " + value + ", reason = " + reason + ", downloads = " + downloads);
                // A positive reason means a failed download. Insufficient space gets its own
                // message, and any other code is shown as a number.
                if (reason > 0) {
                    String s;
                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                        s = "Недостаточно места для сохранения данных!";
                    } else {
                        s = "Ошибка с кодом: " + reason;
                    }
                    Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                }

                // The dialog closes only at zero; with three downloads, for example, it stays
                // until the third broadcast arrives.
                if (downloads == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // downloads are done, so the loader timeout must not report an error
                        progressDialog = null;
                    }
                }
            }

        }
    };

}
