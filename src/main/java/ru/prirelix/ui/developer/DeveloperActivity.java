/*
 * Developer screen that shows the build version, the stored preferences description and whether a
 * phone is available, and offers test actions. A developer can log in as a given user id and/or
 * phone through a loader that runs DeveloperAuthCommand. They can also fire test robot alarm
 * pushes for the robot picked in a spinner, clear the alarm audio cache, and remove or recreate
 * local alarms. The spinner position picks the robot id by index, so robotNames and robotIds must
 * stay parallel.
 */
package ru.prirelix.ui.developer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.Date;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.api.auth.DeveloperAuthCommand;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.PushType;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.StartActivity;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class DeveloperActivity extends APIActivity {

    private AQuery aq;
    private Spinner robotSpinner;


    /**
     * Spinner labels; entry i is the robot whose id is robotIds[i], so both arrays must keep the
     * same length and order (nine entries each).
     */
    String[] robotNames={
            "Просыпайся вместе с Алёной Водонаевой",
            "Яркое утро с Дианой Мелисон",
            "Интересные факты",
            "Ежедневный гороскоп от Astro7'",
            "Утренний Усачев",
            "Бодрое пробуждение от St1m",
            "Comedy Radio",
            "Афоризмы",
            "Робот Будя"
    };

    /**
     * Robot ids matched by index to robotNames; the push button reads robotIds[selectedPosition],
     * so a name added without an id would index past the end of this array.
     */
    Integer[] robotIds=
    {
            8,
            13,
            2,
            6,
            18,
            14,
            7,
            4,
            1
    };


    /**
     * Login flow: auth() restarts loader 1 with a bundle, onCreateLoader turns on the progress
     * indicator and builds a loader that runs DeveloperAuthCommand, and onLoadFinished applies the
     * result.
     */
    protected LoaderManager.LoaderCallbacks<ProfileResponse> authCallbacks = new LoaderManager.LoaderCallbacks<ProfileResponse>() {

        public Loader<ProfileResponse> onCreateLoader(int id, final Bundle bundle) {
            refreshInProgress(true);

            return new ThrowableLoader<ProfileResponse>(DeveloperActivity.this, null) {

                @Override
                public ProfileResponse loadData() throws Exception {
                    DeveloperAuthCommand cmd = new DeveloperAuthCommand(DeveloperActivity.this);
                    // Only keys present in the bundle are set; auth() adds "id" only when it is
                    // above 0 and "value" only for a non-empty phone, so an empty form sends a
                    // command with neither set.
                    if (bundle.containsKey("id"))
                        cmd.setId(bundle.getInt("id"));
                    if (bundle.containsKey("value"))
                        cmd.setPhone(bundle.getString("value"));

                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ProfileResponse> responseLoader, ProfileResponse response) {

            refreshInProgress(false);

            // On success the input fields are cleared, the API is marked logged in, the profile is
            // stored, and listeners get MY_REQUEST_NUMBER_CHANGED before StartActivity is
            // reopened.
            if (response != null && response.isSuccess()) {
                aq.id(R.id.user_phone).text("");
                aq.id(R.id.user_id).text("");
                PrirelixAPI.getInstance(DeveloperActivity.this).setIsLoggedIn(true);
                Preferences preferences = getPreferences();
                preferences.setProfile(response.getProfile());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
                Toast.makeText(DeveloperActivity.this, "Вы успешно залогинились!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(DeveloperActivity.this, StartActivity.class);
                // CLEAR_TOP drops any activities above an existing StartActivity in the task, so
                // this developer screen is removed from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // A null response has no error text, so the fixed "error" message is shown
                // instead.
                Toast.makeText(DeveloperActivity.this, response != null ? response.getFirstError() : "error", Toast.LENGTH_SHORT).show();
            }

            // The options menu is invalidated after both outcomes, as it is in onLoaderReset.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onLoaderReset(Loader<ProfileResponse> responseLoader1) {
            refreshInProgress(false);
            supportInvalidateOptionsMenu();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.developer);
        // The progress indicator stays hidden until a login request starts it in onCreateLoader.
        refreshInProgress(false);

        aq = new AQuery(this);
        robotSpinner = (Spinner) findViewById(R.id.robot_spinner);


        // The version name comes from PackageManager; if the package lookup fails, the error is
        // logged and the build field keeps its layout text.
        try {
            String ver = getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
            aq.id(R.id.build).text(ver);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(DeveloperActivity.class.getName(), e);
        }

        Preferences preferences = getPreferences();

        aq.id(R.id.settings).text(preferences.getDescription());

        aq.id(R.id.phone_available).text(Utils.isPhoneAvailable(getApplicationContext()) ? "есть" : "нет");

        aq.id(R.id.sudo_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userPhone = aq.id(R.id.user_phone).getEditText().getText().toString();
                String idString = aq.id(R.id.user_id).getEditText().getText().toString();
                // An empty id field becomes 0, which auth() treats as "no id"; for example, id
                // "42" with an empty phone produces a bundle holding only id=42.
                auth(StringUtils.isNotEmpty(idString) ? Integer.parseInt(idString) : 0, userPhone);
            }
        });


        aq.id(R.id.push_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner starts at position 0, so without a change the first robot (id 8) is
                // used.
                int position=robotSpinner.getSelectedItemPosition();
                int roboId=robotIds[position];

                Toast.makeText(DeveloperActivity.this, "Fired alarm push", Toast.LENGTH_LONG).show();
                // First test push: remote (localPush false) and silent, built from the current
                // minute, the current second and the current epoch milliseconds.
                PushAlarm pushAlarm=new PushAlarm(PushType.ROBOT_ALARM, "audio", roboId, new Date().getMinutes(),new Date().getSeconds(), new Date().getTime());
                pushAlarm.setLocalPush(false);
                pushAlarm.setSilentMode(true);
                BackgroundService.handleRobotPushAlarm(getApplicationContext(), pushAlarm);

                // Second test push: local, using the constants 1 and 1846052 as given, with its
                // time set 30000 ms (30 seconds) after now.
                PushAlarm pushAlarm2=new PushAlarm(PushType.ROBOT_ALARM, "audio", roboId, 1,1846052,(new Date().getTime())+30000);
                pushAlarm2.setLocalPush(true);
                BackgroundService.handleRobotPushAlarm(getApplicationContext(), pushAlarm2);

            }
        });

        aq.id(R.id.clear_alarms_cache).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button creates its own AlarmService, so the handlers share no alarm state.
                final AlarmService alarmService=new AlarmService(DeveloperActivity.this);
                alarmService.clearAudioCache();
            }
        });

        aq.id(R.id.remove_local_alarms).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlarmService alarmService=new AlarmService(DeveloperActivity.this);
                alarmService.removeLocalAlarms();
                Toast.makeText(DeveloperActivity.this, "Removed local alarms", Toast.LENGTH_LONG).show();
            }
        });

        aq.id(R.id.add_local_alarm).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlarmService alarmService=new AlarmService(DeveloperActivity.this);
                alarmService.updateLocalAlarms();
                Toast.makeText(DeveloperActivity.this, "Local alarms created", Toast.LENGTH_LONG).show();
            }
        });

        setTitle("Страница разработчика");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run after robotSpinner is assigned above, since setupSpinners sets the adapter on
        // it.
        setupSpinners();


        FlurryAgent.logEvent("Developer page");
    }

    /**
     * Fills the robot spinner from robotNames with the platform's simple spinner layouts.
     */
    private void setupSpinners()
    {
        ArrayAdapter<String> robotAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, robotNames );
        robotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // устанавливаем для списка спинера адаптер
        robotSpinner.setAdapter(robotAdapter);
    }

    /**
     * Builds the login arguments and restarts loader id 1. A restart drops any load still running
     * for that id, so a second tap replaces the first request rather than queuing it.
     */
    protected void auth(int id, String phone) {
        Bundle args = new Bundle();
        if (id > 0)
            args.putInt("id", id);
        if (phone.length() > 0)
            args.putString("value", phone);
        getSupportLoaderManager().restartLoader(1, args, authCallbacks);
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }
}
