/*
 * Shows the user's alarms as a list and keeps them in step with the server. onCreate seeds the
 * list from AlarmService's cached alarms; the list loader then runs AlarmAllCommand, stores a
 * successful result back in AlarmService and returns it for display. Switch toggles from
 * AlarmListAdapter arrive in setState, which starts a loader keyed by the alarm id that sends
 * AlarmCreateCommand with the new enabled flag. Its callbacks reverse the adapter's local flip
 * when the call throws or is rejected. Adding and opening alarms are allowed only when
 * showNotMainScreen is false; otherwise a warning toast is shown.
 */
package ru.prirelix.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.PremiumErrorHandler;
import ru.prirelix.api.alarm.AlarmAllCommand;
import ru.prirelix.api.alarm.AlarmCreateCommand;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.api.response.AlarmEditResponse;
import ru.prirelix.api.response.AlarmResponse;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.ItemListFragment;
import ru.prirelix.ui.ItemListHeader;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.plus.PlusTutorialActivity;
import ru.prirelix.util.ContactsUtils;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NetworkUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.DateHelper;

public class AlarmListFragment extends ItemListFragment<Alarm> implements IAlarmUpdater {

    /**
     * The host activity, cast in onAttach; it receives the bundle built in onListItemClick.
     */
    private OnItemSelectedListener callback;
    private AlarmService alarmService;
    private ItemListHeader itemListHeader;
    /**
     * Created in onActivityCreated and used in stateCallbacks to handle rejected state changes
     * before falling back to a plain toast.
     */
    private PremiumErrorHandler errorHandler;
    /**
     * Used only after the create screen returns; it is null when the no-argument constructor is
     * used, and then no tab switch happens.
     */
    private IAlarmTabSetter alarmTabSetter;

    public AlarmListFragment() {
        super();
    }

    public AlarmListFragment(IAlarmTabSetter alarmTabSetter) {
        super();
        this.alarmTabSetter = alarmTabSetter;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnItemSelectedListener, or the cast below throws
        // ClassCastException.
        super.onAttach(activity);

        // Ensure our parent activity implements our required callback method
        callback = (OnItemSelectedListener) activity;

        // Created here rather than in onCreate because onAttach runs first and onCreate reads from
        // the service immediately.
        alarmService = new AlarmService(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached alarms are shown at once; the list loader later replaces them with the
        // server's copy.
        items = alarmService.getActiveAlarms();

        // When offline, the user is told how old the cached list is; nothing is shown if no sync
        // time has been recorded.
        if(!NetworkUtils.isOnline(getActivity()) && alarmService.getLastSyncTime() != null) {
            Toast.makeText(
                    getActivity(),
                    "Последняя синхронизация: " + DateHelper.getCommentDate(alarmService.getLastSyncTime()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callbacks for a per-alarm state change. The loader id equals the alarm id, so toggling the
     * same alarm again restarts its loader, while different alarms load independently.
     */
    protected LoaderManager.LoaderCallbacks<AlarmEditResponse> stateCallbacks = new LoaderManager.LoaderCallbacks<AlarmEditResponse>() {

        @Override
        public Loader<AlarmEditResponse> onCreateLoader(int id, final Bundle bundle) {
            refreshInProgress(true);

            // The bundle must carry id and value, as put by setState.
            LogUtils.d(AlarmListFragment.class.getName(), "stateCallbacks onCreateLoader: id = " + bundle.getInt("id") + ", value = " + bundle.getBoolean("value"));

            ThrowableLoader<AlarmEditResponse> loader = new ThrowableLoader<AlarmEditResponse>(getActivity(), null) {
                @Override
                public AlarmEditResponse loadData() throws Exception {
                    int objectId = bundle.getInt("id");

                    // The alarm is looked up again by id. If it is no longer in items, the loader
                    // returns null, which onLoadFinished treats as nothing to report and only
                    // redraws the list.
                    Alarm alarm = AlarmListFragment.this.getById(objectId);

                    AlarmEditResponse response = null;

                    if (alarm != null) {

                        AlarmCreateCommand cmd = new AlarmCreateCommand(AlarmListFragment.this.getActivity());

                        cmd.setAlarm(alarm);
                        // The command is sent with the whole alarm plus the requested enabled
                        // flag.
                        cmd.setEnabled(bundle.getBoolean("value"));

                        response = cmd.getResponse();
                    }

                    return response;
                }
            };
            // Stored on the loader so onLoadFinished can find the same alarm again without the
            // bundle.
            loader.setObjectId(bundle.getInt("id"));
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AlarmEditResponse> loader, AlarmEditResponse result) {

            refreshInProgress(false);

            // An exception means the request did not complete; the message falls back to
            // general_error when ErrorMessagesHelper has no specific one.
            Exception exception = AlarmListFragment.this.getException(loader);

            if (exception != null) {
                ThrowableLoader<AlarmEditResponse> tl = (ThrowableLoader<AlarmEditResponse>)loader;
                Alarm alarm = AlarmListFragment.this.getById(tl.getObjectId());
                // The change was not saved, so the flip the adapter made before the call is undone.
                if(alarm != null)
                    alarm.setIsActive(alarm.getIsActive() ? false : true);
                notifyDataSetChanged();

                final int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                Toast.makeText(getActivity(), errorResId, Toast.LENGTH_LONG).show();
            }
            else {
                if (result != null) {

                    if (result.isSuccess()) {
                        Toast.makeText(
                                AlarmListFragment.this.getActivity(),
                                getResources().getString(R.string.alarm_is_updated),
                                Toast.LENGTH_SHORT)
                                .show();

                        // After a confirmed change, the alarms are fetched again in the
                        // background.
                        BackgroundService.fetchAlarms(getActivity());

                        ThrowableLoader<AlarmEditResponse> tl = (ThrowableLoader<AlarmEditResponse>)loader;
                        Alarm alarm = AlarmListFragment.this.getById(tl.getObjectId());

                        // The tutorial is offered only when the alarm ends up switched on.
                        if(alarm != null && alarm.getIsActive())
                            startFirstAlarmSplashActivityIfNeeded();
                    }
                    else {
                        // A server-side rejection is undone the same way as an exception.
                        // PremiumErrorHandler then gets the first chance to react, and only if it
                        // returns false is the first error shown.
                        ThrowableLoader<AlarmEditResponse> tl = (ThrowableLoader<AlarmEditResponse>)loader;
                        Alarm alarm = AlarmListFragment.this.getById(tl.getObjectId());
                        if(alarm != null)
                            alarm.setIsActive(alarm.getIsActive() ? false : true);

                        if(!errorHandler.handleError(result))
                            Toast.makeText(AlarmListFragment.this.getActivity(), result.getFirstError(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Redraws after both success and rejection, and also when result is null.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(final Loader<AlarmEditResponse> loader) {
            // Clears the progress indicator even if the loader is dropped before finishing.
            refreshInProgress(false);
        }
    };

    @Override
    public void setState(final Alarm item, boolean state) {

        Map<String, String> params = new HashMap<String, String>();
        // The adapter already set the item's flag before calling here, so the logged value is the
        // new state, matching the state argument.
        params.put("State", item.getIsActive() ? "Active" : "Not active");
        FlurryAgent.logEvent("Update alarm state from list", params);

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", state);
        bundle.putInt("id", item.getId());
        // restartLoader replaces any unfinished request for the same alarm id with this one.
        getActivity().getSupportLoaderManager().restartLoader(item.getId(), bundle, stateCallbacks);
    }

    /**
     * Linear search over the current items; returns the first alarm with the id, or null.
     */
    private Alarm getById(int id) {
        for(Alarm alarm : items) {
            if(alarm.getId() == id)
                return alarm;

        }

        return null;
    }

    /**
     * getListAdapter returns a wrapper, so the inner adapter is the one notified; before the list
     * adapter exists this does nothing.
     */
    private void notifyDataSetChanged() {
        if(getListAdapter() != null)
            getListAdapter().getWrappedAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.add:

                // Creating alarms is allowed only when showNotMainScreen is false; otherwise the
                // warning toast explains why.
                if(!getPreferences().showNotMainScreen(getActivity())) {
                    createAlarm();
                }
                else {
                    showWaringIfNotMainClient();
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;

    }

    private void showWaringIfNotMainClient () {
        Toast.makeText(
                getActivity(),
                "Сделайте это устройство основным, чтобы управлять будильниками",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates only into an empty menu, so items already supplied are not added twice.
        if(menu.size() == 0)
            inflater.inflate(R.menu.alarm, menu);

    }

    private void createAlarm() {
        FlurryAgent.logEvent("Create alarm");

        Intent intent = new Intent(getActivity(), AlarmEditActivity.class);

        // Request code 102 is matched in onActivityResult.
        startActivityForResult(intent, 102);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.alarm_empty));

        errorHandler = new PremiumErrorHandler(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == Activity.RESULT_OK) {

            switch(requestCode) {
                case 102:
                    // The returned id defaults to -1 when absent, and only the value 1 switches to
                    // tab index 1. In AlarmPagerAdapter, page 1 is the RobotListFragment.
                    int robotId = data.getIntExtra("id", -1);
                    LogUtils.d(AlarmListFragment.class.getName(), "robotId: " + robotId);
                    if((robotId == 1) && alarmTabSetter != null)
                        alarmTabSetter.setTabIndex(1);

                    // Reloads the list so it includes the new alarm, then offers the tutorial if
                    // its flag is not yet set.
                    forceRefresh();
                    startFirstAlarmSplashActivityIfNeeded();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startFirstAlarmSplashActivityIfNeeded() {
        // This method only reads the flag; in this class it is set by the list loader when the
        // server returns an active alarm.
        if(!getPreferences().wasFirstAlarmSplashShown()) {
            Intent intent = new Intent(getActivity(), PlusTutorialActivity.class);

            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {

        // The adapter is detached before the view is torn down.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected void configureList(Activity activity, ListView listView) {

        // Single choice is enabled in two-pane layouts so onListItemClick can mark the opened
        // alarm.
        if(isTwoPane())
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        super.configureList(activity, listView);

        // Assigned here, before the header listeners that use it are created.
        preferences = new Preferences(getActivity());

        // The add-phone header appears only while the preference allows it and the contact is not
        // already saved.
        boolean needShowAddPhone = preferences.showAddPhone() &&
                !ContactsUtils.hasPrirelixInContacts(getActivity());

        if(needShowAddPhone) {

            itemListHeader = new ItemListHeader(getActivity(), R.layout.alarm_list_header);
            itemListHeader.setList(getListAdapter());

            itemListHeader.getHeaderView().findViewById(R.id.close_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closing the header also turns the preference off, so it is not
                            // offered again.
                            itemListHeader.removeFromList();
                            preferences.setShowAddPhone(false);
                        }
                    });

            itemListHeader.getHeaderView().findViewById(R.id.add_phone).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Any exception from adding the contact is reported by a toast. Either
                            // way, the header is then removed and the preference turned off.
                            try {
                                ContactsUtils.addPrirelixContact(getActivity());
                                FlurryAgent.logEvent("Add prirelix.ru phone to address book");

                                Toast.makeText(getActivity(), "Контакт добавлен в адресную книгу", Toast.LENGTH_LONG).show();
                            }
                            catch(Exception e) {

                                FlurryAgent.logEvent("Error during add prirelix.ru phone to address book");

                                Toast.makeText(getActivity(), "Ошибка при добавления контакта в адресную книгу", Toast.LENGTH_LONG).show();
                            }

                            itemListHeader.removeFromList();
                            preferences.setShowAddPhone(false);
                        }
                    });
        }

        // The same padding is applied above and below the list.
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.list_padding_top);
        listView.setPadding(0, paddingPx, 0, paddingPx);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        // Loading errors fall back to error_loading when no specific message is known.
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<Alarm> createAdapter(List<Alarm> items) {

        // The fragment passes itself as the IAlarmUpdater, so switch toggles in rows come back to
        // setState.
        return new AlarmListAdapter(getActivity(), items, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Alarm alarm = (Alarm)l.getItemAtPosition(position);

        // Opening an alarm follows the same main-screen rule as adding one.
        if(!getPreferences().showNotMainScreen(getActivity())) {
            // The callback receives the alarm itself, the type alarm and the clicked list
            // position.
            Bundle params = new Bundle();
            params.putSerializable("alarm", alarm);
            params.putString("type", "alarm");
            params.putInt("position", position);

            if (isTwoPane())
                getListView().setItemChecked(position, true);

            callback.onItemSelected(params);
        }
        else {
            showWaringIfNotMainClient();
        }
    }

    @Override
    public Loader<List<Alarm>> onCreateLoader(int i, Bundle bundle) {

        // The initial data is the current items, so the cached list stays visible until the server
        // answers.
        refreshInProgress(true);

        Loader<List<Alarm>> loader = new ThrowableLoader<List<Alarm>>(getActivity(), items) {

            @Override
            public List<Alarm> loadData() throws Exception {

                List<Alarm> result;

                // If the fragment is detached, the loader returns an empty list without calling
                // the server.
                if(AlarmListFragment.this.getActivity() != null) {

                    AlarmAllCommand cmd = new AlarmAllCommand(AlarmListFragment.this.getActivity());

                    AlarmResponse response = cmd.getResponse();

                    if(response.isSuccess()) {

                        // Only a successful response is stored in AlarmService and applied to the
                        // local alarms.
                        alarmService.setActiveAlarms(response.getAlarmsList());
                        alarmService.updateLocalAlarms();

                        // If the server already has an active alarm, the tutorial flag is set
                        // here, so startFirstAlarmSplashActivityIfNeeded will not open the
                        // tutorial.
                        if(!getPreferences().wasFirstAlarmSplashShown()) {

                            for (Alarm alarm : response.getAlarmsList()) {
                                if (alarm.getIsActive())
                                    getPreferences().setWasFirstAlarmSplashShown();
                            }
                        }
                    }

                    // The response's list is returned whether or not isSuccess is true.
                    result = response.getAlarmsList();
                }
                else
                    result = Collections.emptyList();

                return result;
            }
        };

        return loader;
    }
}
