/*
 * Application subclass that sets up process-wide services. onCreate() first runs initialize(),
 * which handles preferences, ACRA crash reporting, Parse push, Flurry, the DB context, default
 * notification settings and an install id. It then queues background work for the profile,
 * modules, balance, request count, alarms and banners, and copies the default alarm audio. It
 * builds the Dagger object graph last. The static instance is assigned only near the end of
 * onCreate(), so getInstance() returns null to any code that runs before that point.
 */
package ru.prirelix;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.github.kevinsawicki.http.HttpRequest;
import com.parse.Parse;
import com.parse.PushService;

import dagger.ObjectGraph;

import java.util.Date;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.domain.NotificationSettings;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BillingService;
import ru.prirelix.ui.settings.SettingsActivity;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.ImageLoaderInit;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NetworkUtils;
import ru.prirelix.util.ParsePushHelper;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DB;

@ReportsCrashes(
formKey = "YOUR_ACRA_FORM_KEY",
mode = ReportingInteractionMode.SILENT,
resToastText = R.string.crash_toast_text, // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
resNotifTickerText = R.string.crash_notif_ticker_text,
resNotifTitle = R.string.crash_notif_title,
resNotifText = R.string.crash_notif_text,
resNotifIcon = android.R.drawable.stat_notify_error, // optional. default is a warning sign
resDialogText = R.string.crash_dialog_text,
resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
resDialogOkToast = R.string.crash_dialog_ok_toast // optional. displays a Toast message when the user accepts to send a report.
)

public class PrirelixApplication extends Application {
	
	private static PrirelixApplication instance;

	ObjectGraph objectGraph;
	
	public PrirelixApplication() {
		super();
		// On API level 8 and lower, keep-alive is turned off for every HttpRequest connection in
		// the process.
		if (Build.VERSION.SDK_INT <= 8) HttpRequest.keepAlive(false);
	}

	public PrirelixApplication(Context context) {
		this();
		attachBaseContext(context);
	}
	
	public PrirelixApplication(Instrumentation instrumentation) {
		this();
		attachBaseContext(instrumentation.getTargetContext());
	}
	
	public static PrirelixApplication getInstance() {
		return instance;
	}
	
	private Preferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderInit.init(getApplicationContext());

		initialize();
		
		fetchProfile();
		
		fetchModules();
		
		checkBalance();
		
		checkRequestCount();
		
		BackgroundService.fetchAlarms(getApplicationContext());
		
		BackgroundService.fetchBanners(getApplicationContext());
		
		AlarmService alarmService = new AlarmService(getApplicationContext());
		
		alarmService.copyDefaultAudioFilesToInternalStorage();
		
		instance = this;
		
		// The graph is built from RootModule, which includes AndroidModule and BootstrapModule.
		// Injection happens after all the startup work, so none of the calls above can use
		// injected fields.
		objectGraph = ObjectGraph.create(getRootModule());
		// инициализируем все дагер аннотации у этого класса
		objectGraph.inject(this);
		objectGraph.injectStatics();
		
	}

	/**
	 * Asks BackgroundService, through the action_id extra, to check the request count; the check
	 * itself runs in the service.
	 */
	private void checkRequestCount() {
		Intent i = new Intent(this, BackgroundService.class);
		i.putExtra("action_id", "check_request_count");
		startService(i);
	}
	
	private void fetchModules() {
		BackgroundService.fetchModules(getApplicationContext());
	}
	
	/**
	 * Queues a profile fetch only when PrirelixAPI reports a logged-in user; otherwise it does
	 * nothing.
	 */
	public void fetchProfile() {
		PrirelixAPI api = PrirelixAPI.getInstance(getApplicationContext());
		if (api.isLoggedIn()) {
			BackgroundService.fetchProfile(getApplicationContext());
		}
	}
	
	private void checkBalance() {
		// Проверяем, висит ли задолженность
		BillingService billing = new BillingService(this);
		// On every start, a WAITING debt status is changed to TECH before the service is asked to
		// check the balance again.
		BillingDebtStatus status = billing.getBillingDebtStatus();
		if (status == BillingDebtStatus.WAITING) {
			billing.setBillingDebtStatus(BillingDebtStatus.TECH);
		}
		
		Intent i = new Intent(this, BackgroundService.class);
		i.putExtra("action_id", "check_balance");
		startService(i);
	}

	private void initialize() {
		preferences = new Preferences(this);
		LogUtils.d(PrirelixApplication.class.getName(), "Push token: " + preferences.getPushToken());
		LogUtils.d(PrirelixApplication.class.getName(), "profile: " + preferences.getProfile());
		
		// ACRA is started before the rest of the setup, and its reports go to the HockeySender
		// installed on the next lines rather than to ACRA's default sender.
		ACRA.init(this);
		HockeySender crashReportSender = new HockeySender();
		ACRA.getErrorReporter().setReportSender(crashReportSender);
		
		initializeParse();
		initializeFlurry();
		FlurryAgent.logEvent("lrobots_enabled");
		
		DB.setAppContext(this);
		
		// first initialize
		if (preferences.getNotificationSettings() == null) {
			NotificationSettings notificationSettings = new NotificationSettings();
			preferences.setNotificationSettings(notificationSettings);
		}
		
		if (preferences.getProfile() != null && NetworkUtils.isOnline(getApplicationContext())) { // удаление аватарки
			AvatarUtils.removeUserAvatarFromCache(preferences.getProfile().getId());
		}
		
		if (!StringUtils.isEmpty(preferences.getPushToken())) {
		}
		
		// The install id is created once and kept in preferences, so it stays the same across
		// restarts.
		if (StringUtils.isEmpty(preferences.getUniqueIdentifier())) {
			// Это просто случайный идентификатор установки
			preferences.setUniqueIdentifier(UUID.randomUUID().toString());
		}
		LogUtils.d(PrirelixApplication.class.getName(), "uniqueIdentifier: " + preferences.getUniqueIdentifier());
	}

	/**
	 * Any exception here is logged, and startup continues without Flurry user data.
	 */
	private void initializeFlurry() {
		try {
			PrirelixAPI api = PrirelixAPI.getInstance(getApplicationContext());
			if (api.isLoggedIn() && preferences.getProfile() != null) {
				if (preferences.getProfile().getBirthdate() != null) {
					Date birthdate = preferences.getProfile().getBirthdate();
					// For example, with a birthdate 25.5 years ago, the difference read as a Date
					// falls in mid-1995 in UTC; getYear() gives 95, the epoch gives 70, so the age
					// is 25.
					long ageInMilliSeconds = (new Date()).getTime() - birthdate.getTime();
					Date age = new Date(ageInMilliSeconds);
					// getYear() counts from 1900, so subtract the epoch year to get the age in years
					FlurryAgent.setAge(age.getYear() - new Date(0).getYear());
				}
				// A sex value of 1 maps to 1, and every other value maps to 0.
				FlurryAgent.setGender((byte) (preferences.getProfile().getSex() == 1 ? 1 : 0));
				FlurryAgent.setUserId(Integer.toString(preferences.getProfile().getId()));
			}
		} catch (Exception e) {
			LogUtils.e(PrirelixApplication.class.getName(), e);
		}
	}

	/**
	 * Setup failures are logged rather than thrown, so the app still starts without push. The
	 * default push callback opens SettingsActivity.
	 */
	private void initializeParse() {
		try {
			Parse.initialize(getApplicationContext(), getString(R.string.parse_app_id), getString(R.string.parse_client_key));
			Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
			PushService.setDefaultPushCallback(this, SettingsActivity.class);
			ParsePushHelper.checkPushRegistration(getApplicationContext());
		} catch (Exception e) {
			LogUtils.e(PrirelixApplication.class.getName(), e);
		}
	}

	/**
	 * The return type is Object because ObjectGraph.create() accepts module instances of any type.
	 */
	private Object getRootModule() {
		return new RootModule();
	}

}
