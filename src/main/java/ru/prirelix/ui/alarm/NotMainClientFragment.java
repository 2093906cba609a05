/*
 * Screen for a device that is not the account's main client: onStart explains the situation and
 * the user can promote the device. The button and MakeMainClientListener both call makeMainClient,
 * which sends ClientMainCommand through loader 1. On success the stored state becomes YES. If a
 * main client already existed, alarms are resynchronized at once; otherwise loader 2 switches the
 * robot transport to push, and only its success broadcasts MAIN_CLIENT_CHANGED. Both loaders drive
 * the shared progress indicator through refreshInProgress.
 */
package ru.prirelix.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import ru.prirelix.R;
import ru.prirelix.api.profile.ClientMainCommand;
import ru.prirelix.api.profile.ClientTransportCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.MainClient;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class NotMainClientFragment extends BaseFragment {

    /**
     * Built in onAttach from the attached activity, so it exists only after attach; the success
     * path of loader 1 uses it.
     */
    private AlarmService alarmService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        alarmService = new AlarmService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.not_main_client, container,
                false);

        // The inherited aq helper is rebuilt around each new view, and onStart later uses it to
        // fill the description and hide the button.
        aq = new AQuery(view);
        aq.id(R.id.button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeMainClient();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The text stays empty for YES and for any state the switch does not handle, so the
        // description is blanked rather than left stale.
        String text = "";
        switch (getPreferences().getMainClient()) {
            case NO:
                text = "Вы используете Будист не с основного устройства.\n";
                // The name of the current main device is added only when one is stored.
                String mcn = getPreferences().getMainClientName();
                if (StringUtils.isNotEmpty(mcn)) {
                    text += "Сейчас ваше основное устройство " + mcn + ".\n";
                }
                text += "Если вы хотите управлять будильниками и получать звонки от роботов на "
                        + ClientMainCommand.getDeviceName()
                        + " сделайте его основным.";
                break;
            case UNDEFINED:
                text = "У вашей учетной записи на Будисте нет основного устройства. \nОсновное устройство позволяет "
                        + "управлять будильниками и принимает звонки от роботов. "
                        + "\n";
                break;
            default:
                break;
        }

        // This overrides the switch result. When robots call by push, this device is not main and
        // it has no phone, the text says robot calls can only be enabled on the main client and
        // the promote button is hidden.
        if (getPreferences().isRobotTransportPush()
                && (getPreferences().getMainClient() == MainClient.NO)
                && !Utils.isPhoneAvailable(getActivity())) {
            text = "Вы используете Будист не с основного устройства.\n";
            String mcn = getPreferences().getMainClientName();
            if (StringUtils.isNotEmpty(mcn)) {
                text += "\nВключить возможность принимать звонки от роботов можно только в вашем основном клиенте \u2014  " + mcn + ".\n";
            }
            aq.id(R.id.button).visibility(View.GONE);
        }
        aq.id(R.id.description).text(text);
    }

    /**
     * Callbacks for loader 1: the background load sends ClientMainCommand, and onLoadFinished
     * chooses between syncing alarms and switching the transport.
     */
    protected LoaderManager.LoaderCallbacks<Response> makeMainCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int id, Bundle bundle) {
            // Progress is switched on here and off in both onLoadFinished and onLoaderReset, so
            // every ending clears it.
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
        public void onLoadFinished(Loader<Response> responseLoader,
                Response response) {
            refreshInProgress(false);
            // A failed request arrives as an exception recorded for the loader rather than as a
            // response. It is mapped to a message resource, with the general error as fallback.
            Exception exception = getException(responseLoader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
            } else if (response != null && response.isSuccess()) {
                // The previous state is read before it is overwritten, because the branch below
                // depends on it.
                MainClient oldMainClient = getPreferences().getMainClient();
                getPreferences().setMainClient(MainClient.YES);
                // Synchronize alarms unless the main client was undefined before; otherwise switch transport to push.
                // (MAIN_CLIENT_CHANGED then follows the switch; sent now, it would replace this page
                // before the switch finishes.)
                if (oldMainClient != MainClient.UNDEFINED) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
                    alarmService.updateLocalAlarms();
                    sayDone();
                } else {
                    changeTransportToPush();
                }
            } else {
                // Covers both a null response and a response that reports failure. It shows the
                // first server error, or a generic error text when there is no response.
                Toast.makeText(getActivity(),
                        response != null ? response.getFirstError() : "Ошибка", Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
        }
    };

    /**
     * Callbacks for loader 2, reached only after promoting an account that had no main client; the
     * background load sets the client transport to push.
     */
    protected LoaderManager.LoaderCallbacks<Response> setTransportCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int id, Bundle args) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    ClientTransportCommand clientTransportCommand = new ClientTransportCommand(getActivity());
                    clientTransportCommand.setTransportName("push");
                    return clientTransportCommand.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            refreshInProgress(false);
            Exception exception = getException(loader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
            } else if (response != null) {
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                } else {
                    sayDone();
                    // Modules are fetched before the broadcast that tells listeners the main
                    // client changed.
                    BackgroundService.fetchModules(getActivity());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            refreshInProgress(false);
        }
    };

    /**
     * restartLoader with id 1 starts a fresh request on each call instead of delivering an earlier
     * result.
     */
    final void makeMainClient() {
        getLoaderManager().restartLoader(1, new Bundle(), makeMainCallbacks);
    }

    private void sayDone() {
        Toast.makeText(getActivity(),
                "Устройство сделанно основным", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * A separate id, 2, keeps this load from replacing loader 1, whose callback starts it.
     */
    private void changeTransportToPush() {
        getLoaderManager().restartLoader(2, new Bundle(), setTransportCallbacks);
    }
}
