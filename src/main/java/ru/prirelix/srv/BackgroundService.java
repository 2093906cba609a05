/*
 * Runs short server API requests for the app on a background worker thread, one queued Intent at a
 * time. Each public static helper packs an "action_id" key and its arguments into Intent extras
 * and calls startService. onHandleIntent then reads that key and calls the matching private
 * handler. Most handlers build a command, block on getResponse(), and on success write the result
 * through Preferences, AlarmService, BannerService or DB, often announcing the change with a local
 * broadcast. Every handler catches and logs its own exceptions, so one failed request does not
 * stop the intents queued behind it. The robot push path is the longest: it checks the alarm's
 * call status on the server, fills in missing content, updates the stored robot, downloads audio,
 * and opens the call screen at most once per alarm id.
 */
package ru.prirelix.srv;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.api.alarm.AlarmAllCommand;
import ru.prirelix.api.alarm.AlarmCallInfoCommand;
import ru.prirelix.api.alarm.AlarmCallInfoResponse;
import ru.prirelix.api.alarm.AlarmCalledCommand;
import ru.prirelix.api.auth.LogCommand;
import ru.prirelix.api.banner.BannerListCommand;
import ru.prirelix.api.banner.BannerListResponse;
import ru.prirelix.api.banner.BannerShowedCommand;
import ru.prirelix.api.market.RobotContentListCommand;
import ru.prirelix.api.market.RobotContentResponse;
import ru.prirelix.api.market.RobotListCommand;
import ru.prirelix.api.market.RobotListResponse;
import ru.prirelix.api.profile.ClientMainCommand;
import ru.prirelix.api.profile.ClientTransportCommand;
import ru.prirelix.api.profile.GetTutorMinutesCommand;
import ru.prirelix.api.profile.ProfileReadCommand;
import ru.prirelix.api.profile.SaveTokenCommand;
import ru.prirelix.api.profile.TakeOffCommand;
import ru.prirelix.api.record.RecordRequestCountCommand;
import ru.prirelix.api.response.AlarmResponse;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.api.response.RequestCountResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.api.response.TakeOffResponse;
import ru.prirelix.api.response.TutorMinutesResponse;
import ru.prirelix.api.subscribe.SubscribeResponse;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.LogLevel;
import ru.prirelix.ui.robot.RobotPushActivity;
import ru.prirelix.ui.sleepy.SleepyCustomActivity;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NotificationBuilder;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;
import ru.prirelix.utils.DB;

/**
 * Фоновый интент сервис для выполнения коротких запросов к api.  
 *
 */
public class BackgroundService extends IntentService {
	/**
	 * Constructor.
	 */
	public BackgroundService() {
		// IntentService uses this name for the single worker thread that runs onHandleIntent.
		super("BackgroundService");
	}

	/**
	 * Queues "fetch_profile". The private no-argument fetchProfile() handles it by storing the
	 * profile and broadcasting USER_PROFILE_IS_FETCHED.
	 */
	public static void fetchProfile(Context context) {
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "fetch_profile");
		context.startService(mIntent);
	}
	
	/**
	 * Запись в лог на сервере.
	 * @param context - context
	 * @param level - level
	 * @param code - code
	 * @param message - message
	 */
	public static void log(Context context, LogLevel level, String code, String message) {
		// The extra keys must match what the "log" branch of onHandleIntent reads. The message
		// goes under "value", and the level is read back with getSerializable.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "log");
		mIntent.putExtra("value", message);
		mIntent.putExtra("code", code);
		mIntent.putExtra("level", level);
		
		context.startService(mIntent);
	}
	
	/**
	 * Событие о факте показе баннера. Используется для статистики.
	 */
	public static void bannerShowed(Context context, int bannerId, BannerResultAction type) {
		// The banner id is stored as an int under "id" and the result type as a Serializable under
		// "enumeration", as bannerShowedInner's dispatch expects.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "banner_showed");
		mIntent.putExtra("id", bannerId);
		mIntent.putExtra("enumeration", type);

		context.startService(mIntent);
	}
	
	/**
	 * Calls AlarmCalledCommand command to inform server 'called' property of the alarm.
	 * @param context context.
	 * @param alarmId alarm id
	 * @param contentId content id.
	 * @param local true - is local push
	 */
	public static void executeAlarmCalledCommand(Context context, int alarmId, int contentId, boolean local) {
		// The content id shares the "value" key with other actions. The handler reads it with a
		// default of 0, and the local-push flag travels under "us.local".
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "alarm_called_command");
		mIntent.putExtra("alarm", alarmId);
		mIntent.putExtra("value", contentId);
		mIntent.putExtra("us.local", local);
		
		context.startService(mIntent);
	}
	
	/**
	 * Сохранение push-токена на сервере будиста. 
	 * @param context context
	 * @param token token
	 */
	public static void registerPushTokenOnPrirelix(Context context, String token) {
		// The token goes under "value". If the server rejects it or the call fails, the handler
		// clears the stored push token.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "register_push_token");
		mIntent.putExtra("value", token);
		context.startService(mIntent);
	}
	
	/**
	 * Делает текущий клиент основным и устанавливает транспорт "push".
	 * @param context context
	 */
	public static void makeMain(Context context) {
		// No arguments are needed; makeMainInner sends two independent commands.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "make_main");
		context.startService(mIntent);
	}

	/**
	 * Загружает информацию об активном роботе (фильтр "set") и записывает его для текущего пользователя. 
	 * @param context activity
	 */
	public static void fetchActiveRobot(Context context) {
		// Queued asynchronously. handleRobotPushAlarmInner calls this in silent mode so the robot
		// fetch runs after the current intent finishes.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "fetch_active_robot");
		context.startService(mIntent);
	}
	
	/**
	 * Загружает информацию и записывает в preferences о статусе и настройках модулей.
	 * @param context activity.
	 */
	public static void fetchModules(Context context) {
		// Handled by the private fetchModules(), which refreshes module settings, the main-client
		// state and the missed-alarm notification.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "modules");
		context.startService(mIntent);
	}

	/**
	 * Загружает информацию об активных таймерах с сервера и обновляет локальные будильники. 
	 * @param context activity
	 */
	public static void fetchAlarms(Context context) {
		// Handled by fetchAlarmsInner, which replaces the stored active alarms and reschedules
		// local ones.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "fetch_alarms");
		context.startService(mIntent);
	}

	/**
	 * Загружает данные о баннерах и сохраняет их.
	 * @param context activity
	 */
	public static void fetchBanners(Context context) {
		// Handled by fetchBannersInner, which stores the banners and then broadcasts
		// BANNER_SHOWED.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "fetch_banners");
		context.startService(mIntent);
	}

	/**
	 * Запускает в фоне обработку серверного или локального push-будильника.
	 * @param context activity.
	 * @param pushAlarm content
	 */
	public static void handleRobotPushAlarm(Context context, PushAlarm pushAlarm) {
		// PushAlarm travels as a Parcelable under "value" and is read back with getParcelable in
		// the "show_robot_alarm" branch.
		Intent mIntent = new Intent(context, BackgroundService.class);
		mIntent.putExtra("action_id", "show_robot_alarm");
		mIntent.putExtra("value", pushAlarm);
		context.startService(mIntent);
	}
		
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without extras, or with an unmatched action_id, does nothing. Intents run
		// strictly in order, so a slow handler delays every queued request after it.
		if (intent.getExtras() != null) {
			String strKey = intent.getExtras().getString("action_id");

			if ("check_balance".equals(strKey)) {
				checkBalance();
			} else if ("fetch_profile".equals(strKey)) {
				fetchProfile();
			} else if ("check_tutorials".equals(strKey)) {
				checkTutorials();
			} else if ("check_request_count".equals(strKey)) {
				checkRequestCount();			   
			} else if ("register_push_token".equals(strKey)) {
				String token = intent.getExtras().getString("value");
				registerPushTokenOnPrirelix(token);
			} else if ("modules".equals(strKey)) {
				fetchModules();
			} else if ("fetch_active_robot".equals(strKey)) {
				fetchActiveRobotInner();
			} else if ("make_main".equals(strKey)) {
				makeMainInner();
			} else if ("show_robot_alarm".equals(strKey)) {
				// The cast relies on the sender having put a PushAlarm Parcelable under "value".
				PushAlarm pushAlarm = (PushAlarm) intent.getExtras().getParcelable("value"); 
				handleRobotPushAlarmInner(pushAlarm);
			} else if ("show_reminder".equals(strKey)) {
				SubscribeResponse subscribeResponse = (SubscribeResponse) intent.getExtras().getParcelable("value"); 
				handleReminderInner(subscribeResponse);
			} else if ("show_robot_alarm_2".equals(strKey)) {
				// Here "alarm" carries the alarm id and "id" the content id. They are passed to
				// handleRobotPushAlarmFromBanner in the order content id first, then alarm id.
				int aid = intent.getExtras().getInt("alarm"); 
				int cid = intent.getExtras().getInt("id");
				handleRobotPushAlarmFromBanner(cid, aid);
			} else if ("show_zyngaya".equals(strKey)) {
				showCustomZyngaya();
			} else if ("fetch_alarms".equals(strKey)) {
				fetchAlarmsInner();
			} else if ("fetch_banners".equals(strKey)) {
				fetchBannersInner();
			} else if ("sync_robot_content".equals(strKey)) {
				syncRobotContentInner();
			} else if ("log".equals(strKey)) {
				// The level comes back as the Serializable the log helper stored. The code and
				// message are plain strings.
				LogLevel level = (LogLevel) intent.getExtras().getSerializable("level");
				String code = intent.getExtras().getString("code");
				String message = intent.getExtras().getString("value");
				
				logInner(level, code, message);
			} else if ("banner_showed".equals(strKey)) {
				BannerResultAction bannerShowedType = (BannerResultAction) intent.getExtras().getSerializable("enumeration");
				int bannerId = intent.getExtras().getInt("id");

				bannerShowedInner(bannerId, bannerShowedType);
			} else if ("alarm_called_command".equals(strKey)) {
				int alarmId = intent.getExtras().getInt("alarm"); 
				// If no content id was supplied, it defaults to 0.
				int contentId = intent.getExtras().getInt("value", 0);
				boolean local = intent.getExtras().getBoolean("us.local");
				
				executeAlarmCalledCommandInner(alarmId, contentId, local);
			}
		}
	}

	/**
	 * Posts a reminder notification under the fixed id 456, so a newer reminder replaces one that
	 * is still showing. The response argument is only logged.
	 */
	private void handleReminderInner(SubscribeResponse subscribeResponse) {
		LogUtils.d(BackgroundService.class.getName(), "handleReminderInner = " + subscribeResponse);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = NotificationBuilder.createNotificationForReminder(getApplicationContext());
		nm.notify(456, notification);
	}

	/**
	 * Загружает информацию об активном роботе (фильтр "set") и записывает его для текущего пользователя. 
	 */
	public void fetchActiveRobotInner() {
		// Delegates to the static variant so handleRobotPushAlarmInner can also run the same fetch
		// inline on this worker thread.
		fetchActiveRobotInnerStatic(getApplicationContext());
	}
	
	/**
	 * Загружает информацию об активном роботе (фильтр "set") и записывает его для текущего пользователя. 
	 * Если активного робота нет, ничего не меняет.
	 */
	public static void fetchActiveRobotInnerStatic(Context context) {
		// Requests the robot list with the "set" filter and stores only the first robot returned.
		// An unsuccessful response or an empty list leaves the stored robot unchanged, and any
		// exception is logged and swallowed.
		try {
			RobotListCommand command = new RobotListCommand(context);
			command.setFilter("set");
			RobotListResponse response = command.getResponse();
			
			if (response.isSuccess()) {
				LogUtils.d(BackgroundService.class.getName(), "fetchActiveRobotInner: " + response.getRobots());

				AlarmService alarmService = new AlarmService(context);
				
				if (response.getRobots().size() > 0) {
					alarmService.setRobot(response.getRobots().iterator().next());	
				}
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}

	/**
	 * Событие о факте показе баннера. Используется для статистики.
	 */
	private void bannerShowedInner(int bannerId, BannerResultAction type) {
		// Sent for statistics only. A non-success response is logged at debug level and never
		// retried.
		try {
			BannerShowedCommand command = new BannerShowedCommand(getApplicationContext());
			command.setId(bannerId);
			command.setType(type);
			
			Response response = command.getResponse();
			
			if (!response.isSuccess()) {
				LogUtils.d(BackgroundService.class.getName(), "bannerShowedInner: " + response.getErrorMessage());
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}
	
	/**
	 * Запись в лог на сервере.
	 * @param level level
	 * @param code code
	 * @param message текст
	 */
	private void logInner(LogLevel level, String code, String message) {
		// The server log and the Flurry event are sent in separate try blocks, so a failure in one
		// still lets the other go out.
		try {
			LogCommand command = new LogCommand(getApplicationContext());
			command.setLevel(level);
			command.setCode(code);
			command.setMessage(message);
			
			Response response = command.getResponse();
			
			if (!response.isSuccess()) {
				LogUtils.d(BackgroundService.class.getName(), "logInner: " + response.getErrorMessage());
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			// Flurry receives the level as its label string, together with the same code and
			// message sent to the server.
			params.put("level", level.getLabel());
			params.put("code", code);
			params.put("message", message);
			
			FlurryAgent.logEvent("log", params);
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}		
	}

	/**
	 * Синхронизирует контент для текущего робота.
	 */
	private void syncRobotContentInner() {
		// The robot id is read from AlarmService's storage, so this syncs content for whichever
		// robot is stored at the time it runs.
		try {
			AlarmService alarmService = new AlarmService(getApplicationContext());
			
			RobotContentService robotContentService = new RobotContentService(getApplicationContext());
			robotContentService.syncContentForRobotId(alarmService.getRobotId());
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}

	/**
	 * Делает текущий клиент основным и устанавливает транспорт "push".
	 */
	private void makeMainInner() {

		// The two commands are in separate try blocks, so the "push" transport is still sent even
		// if making this client main throws. Neither response is checked.
		try {
			ClientMainCommand command = new ClientMainCommand(getApplicationContext());
			
			command.getResponse();
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}	
		
		try {
			ClientTransportCommand clientTransportCommand = new ClientTransportCommand(getApplicationContext());

			clientTransportCommand.setTransportName("push");

			clientTransportCommand.getResponse();
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}

	}
	
	/**
	 * Загружает информацию об активных таймерах с сервера и обновляет локальные будильники. 
	 */
	private void fetchAlarmsInner() {
		
		try {
			AlarmAllCommand command = new AlarmAllCommand(getApplicationContext());
			// Only active alarms are requested. setActiveAlarms runs before updateLocalAlarms so
			// the local schedule is rebuilt from the new list.
			command.setActive(true);
			
			AlarmResponse response = command.getResponse();
			
			if (response.isSuccess()) {
				LogUtils.d(BackgroundService.class.getName(), "fetchAlarmsInner: " + response.getAlarmsList());
				
				AlarmService alarmService = new AlarmService(getApplicationContext());
				alarmService.setActiveAlarms(response.getAlarmsList());
				alarmService.updateLocalAlarms();
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}	

	/**
	 * Загружает данные о баннерах и сохраняет их.
	 */
	private void fetchBannersInner() {
		try {
			BannerListCommand command = new BannerListCommand(getApplicationContext());
			// Fetches only the "banner" type. The broadcast is sent after setBanners, so receivers
			// reading the banners see the saved list.
			command.setType("banner");
			
			BannerListResponse response = command.getResponse();
			
			if (response.isSuccess()) {
				LogUtils.d(BackgroundService.class.getName(), "fetchBannersInner: " + response.getBanners());
				
				BannerService bannerService = new BannerService(getApplicationContext());
				bannerService.setBanners(response.getBanners());
				// the drawer rebuilds its rows, now with the menu banner
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BroadcastEvent.BANNER_SHOWED.getAction()));
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
		
	}

	/**
	 * Returns null when the command throws. handleRobotPushAlarmInner treats null the same as "not
	 * yet called".
	 */
	private AlarmCallInfoResponse getAlarmCallInfoResponse(int aid) {
		AlarmCallInfoResponse response = null;
		
		// ПОЛУЧИТЬ СТАТУС АЛАРМА, СИНХРОННО
		try {
			AlarmCallInfoCommand command = new AlarmCallInfoCommand(getApplicationContext());
			command.setAlarmId(aid);

			response = command.getResponse();
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}		
		
		return response;
	}

	/**
	 * Calls AlarmCalledCommand command to inform server 'called' property of the alarm.
	 * @param alarmId alarm id
	 * @param contentId content id.
	 * @param local true - is local push
	 */
	private void executeAlarmCalledCommandInner(int alarmId, int contentId, boolean local) {
		// ЗАПИСАТЬ, ЧТО ВЫЗВАЛИ НА СЕРВЕРЕ
		try {
			// On an exception, the error is logged locally and its message is also sent to Flurry
			// as "lrobots_called_method_error".
			AlarmCalledCommand command = new AlarmCalledCommand(getApplicationContext());
			command.setAlarmId(alarmId);
			command.setContentId(contentId);
			command.setLocal(local);
		
			command.getResponse();
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);

			Map<String, String> params = new HashMap<String, String>();
			params.put("Message", e.getMessage());
			Utils.flurryLogEvent(getApplicationContext(), "lrobots_called_method_error", params);
		}		
	}

	/**
	 * Запрашивает данные контента с сервера и записывает их в pushAlarm. 
	 * @param pushAlarm pushAlarm.
	 */
	private void requestContentDetailsForLocalPush(PushAlarm pushAlarm) {
		// Changes the passed pushAlarm in place. If the request fails or returns no content, the
		// cid, link and rid keep their previous values.
		try {
			RobotContentListCommand robotContentListCommand = new RobotContentListCommand(getApplicationContext());
			
			RobotContentResponse robotContentResponse = robotContentListCommand.getResponse();
			
			if (robotContentResponse.isSuccess() && robotContentResponse.getRobotsContent() != null) {
				// set cid
				pushAlarm.setCid(robotContentResponse.getRobotsContent().getId());
				pushAlarm.setContentLink(robotContentResponse.getRobotsContent().getLink());
				pushAlarm.setRid(robotContentResponse.getRobotsContent().getRobotId());
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}

	/**
	 * Opens RobotPushActivity directly, marked as local, without checking call status or the fired
	 * flag.
	 */
	private void handleRobotPushAlarmFromBanner(int cid, int aid) {
		LogUtils.d(BackgroundService.class.getName(), "handleRobotPushAlarmFromBanner: cid = " + cid + ", aid = " + aid);
		
		Utils.flurryLogEvent(getApplicationContext(), "lrobots_dialog_showed_from_banner", new HashMap<String, String>());
		Intent alarmIntent = new Intent(getApplicationContext(), RobotPushActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.putExtra("id", cid);
		alarmIntent.putExtra("alarm", aid);
		alarmIntent.putExtra("us.local", true);
		startActivity(alarmIntent);		
	}

	/**
	 * Starts SleepyCustomActivity with "call_on_start" set to true. The NEW_TASK flag is needed
	 * for the same reason as above.
	 */
	private void showCustomZyngaya() {
		Intent alarmIntent = new Intent(getApplicationContext(), SleepyCustomActivity.class);
		alarmIntent.putExtra("call_on_start", true);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alarmIntent);		
	}

	/**
	 * Обрабатывает случай получения Push с сервера и локального push. Если будильник ещё не вызван,
	 * при необходимости догружает контент и показывает окно звонка.
	 * @param pushAlarm content
	 */
	private void handleRobotPushAlarmInner(PushAlarm pushAlarm) {
		// Example trace: a local, non-silent push with rid 7 while the stored robot is 5. Content
		// is requested, the robot id is set to 7 and fetched inline, no audio is downloaded and
		// there is no delay. If alarm aid is not yet fired, it is marked fired, local alarms are
		// rescheduled, and the call activity opens.
		LogUtils.d(BackgroundService.class.getName(), "handleRobotPushAlarmInner: " + pushAlarm);
		boolean isCalledAlready = false;
		
		// ПОЛУЧИТЬ СТАТУС АЛАРМА, СИНХРОННО
		{
			// A null response or missing call info leaves isCalledAlready false, so the alarm
			// still proceeds. A non-success response is logged to the server, but its call info is
			// still consulted.
			AlarmCallInfoResponse callInfoResponse = getAlarmCallInfoResponse(pushAlarm.getAid());

			if (callInfoResponse != null) {
				if (!callInfoResponse.isSuccess()) {
					logInner(LogLevel.ERROR, 
							callInfoResponse.getFirstErrorCode(), "AlarmCallInfoCommand not success during handleRobotPushAlarmInner");
				}
				
				if (callInfoResponse.getCallInfo() == null) {
					logInner(LogLevel.ERROR, 
							"handleRobotPushAlarmInner", "callInfoResponse.getCallInfo() == null");
				} else {
					isCalledAlready = callInfoResponse.getCallInfo().isCalled();
				}
			}
		}

		if (isCalledAlready) {
			LogUtils.d(BackgroundService.class.getName(), "handleRobotPushAlarmInner: already called");
			return;
		}		
		

		
		AlarmService alarmService = new AlarmService(getApplicationContext());
		
		// если это локальный пуш, либо у серверного пуша нет ссылки на контент
		if (pushAlarm.isLocalPush() || StringUtils.isEmpty(pushAlarm.getContentLink())) {
			// Runs before the robot check below, because that check compares against the rid this
			// call may set.
			requestContentDetailsForLocalPush(pushAlarm);

			if (!pushAlarm.isSilentMode()) {
				// analytics
				Utils.flurryLogEvent(getApplicationContext(), "lrobots_dialog_showed_from_local", new HashMap<String, String>());
			}
		}

		// если робот изменился
		{
			// The old id is read before setRobotId overwrites it; otherwise the comparison could
			// never detect a change.
			int oldRobotId = alarmService.getRobotId();
			
			alarmService.setRobotId(pushAlarm.getRid());
			
			if (oldRobotId != pushAlarm.getRid()) {
				// обновляем активного робота
				if (pushAlarm.isSilentMode()) {
					// In silent mode the fetch is queued behind this intent. Otherwise it runs
					// inline so the new robot is stored before the call screen opens.
					BackgroundService.fetchActiveRobot(getApplicationContext());
				} else {
					fetchActiveRobotInnerStatic(getApplicationContext());
				}
			}
		}		
		
		// для серверного пуша или в тихом режиме скачиваем контент
		{		
			if (!pushAlarm.isLocalPush() || pushAlarm.isSilentMode()) {
				// Uses the stored robot id, which at this point equals pushAlarm.getRid() because
				// it was just set.
				alarmService.downloadAlarmAudio(alarmService.getRobotId(), pushAlarm.getCid(), pushAlarm.getContentLink());
			}
		}
		
		// Silent mode ends here: no delay, no fired mark, no activity. The steps above only
		// refresh data and download audio.
		if (pushAlarm.isSilentMode()) {
			LogUtils.d(BackgroundService.class.getName(), "handleRobotPushAlarmInner: is silent mode. return.");
			return;	
		}

		// для серверного пуша короткая пауза перед показом
		try {
			if (!pushAlarm.isLocalPush()) {
				LogUtils.d(BackgroundService.class.getName(), "handleRobotPushAlarmInner sleep (ms) : 1000");
				// Only server pushes wait 1000 ms. An interruption is logged and the flow
				// continues.
				Thread.sleep(1000L);
			}
		} catch (InterruptedException e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
		
		// A fired alarm id is never shown twice. A repeat push takes this branch and is reported
		// as "lrobots_push_late" with its push type.
		if (alarmService.isAlarmFired(pushAlarm.getAid())) {
			LogUtils.d(BackgroundService.class.getName(), "Alarm has been fired already today: id = " + pushAlarm.getAid());

			Map<String, String> params = new HashMap<String, String>();
			params.put("push type", pushAlarm.isLocalPush() ? "local" : "server");				
			Utils.flurryLogEvent(getApplicationContext(), "lrobots_push_late", params);
		} else {
			// The alarm is marked fired before the activity starts, so another push for the same
			// aid arriving later goes down the late branch.
			alarmService.setAlarmFired(pushAlarm.getAid());
			alarmService.updateLocalAlarms();
			
			// The activity class comes from the push type. The extras use the same "id", "alarm"
			// and "us.local" keys as the banner path.
			Intent alarmIntent = new Intent(getApplicationContext(), pushAlarm.getPushType().getActivityClass());
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmIntent.putExtra("id", pushAlarm.getCid());
			alarmIntent.putExtra("alarm", pushAlarm.getAid());
			alarmIntent.putExtra("us.local", pushAlarm.isLocalPush());
			startActivity(alarmIntent);				
		}

	}
		
	private void fetchModules() {
		try {
			TakeOffCommand command = new TakeOffCommand(getApplicationContext());
			
			TakeOffResponse response = command.getResponse();
			
			// A null or unsuccessful response leaves all preferences and notifications untouched.
			if ((response != null) && (response.isSuccess())) {
				Preferences preferences = new Preferences(getApplicationContext());

				boolean modulesChanged = false;

				// The stored main-client flag and robot transport are compared before they are
				// overwritten below, since the comparison needs the old values.
				if (
					(preferences.isMainClient() != response.isMainClient())
					||
					(!preferences.getRobotTransport().equals(response.getRobotTransport()))
				) {
					modulesChanged = true;					
				}
				
				// All four values are saved whether or not anything changed. Only the rescheduling
				// and broadcast depend on modulesChanged.
				preferences.setModules(response.getModules());
				preferences.setMainClientName(response.getMainClientName());
				preferences.setRobotTransport(response.getRobotTransport());
				preferences.setMainClient(response.getMainClient());

				BannerService bannerService = new BannerService(getApplicationContext());
				bannerService.handleTakeOffResponse(response);
				
				if (modulesChanged) {
					// Runs only when the main-client flag or transport changed: local alarms are
					// rescheduled, then MAIN_CLIENT_CHANGED is broadcast.
					AlarmService service = new AlarmService(this.getApplicationContext());
					service.updateLocalAlarms();
					
					LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
				}				
				
				NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// The missed-alarm notification uses id 88 both here and in cancel, so a later run
				// either replaces it or clears a stale one.
				if (response.isMissedAlarmExists()) {
					LogUtils.d(BackgroundService.class.getName(), "isMissedAlarmExists: contentId = " + response.getContentId() + ", alarmId = " + response.getAlarmId());
					
					AlarmService alarmService = new AlarmService(this);
					Notification notification = NotificationBuilder.createAlarmForMissedAlarm(this,
							alarmService.getRobot(), "5 \u043c\u0438\u043d\u0443\u0442", -1L, response.getContentId(), response.getAlarmId());
					
					nm.notify(88, notification);
					
					// аналитика: показ баннера
					Map<String, String> params = new HashMap<String, String>();
					params.put("from", "application start");
					
					Utils.flurryLogEvent(getApplicationContext(), "lrobots_banner_showed", params);					
				} else {
					nm.cancel(88);
				}				
				
				LogUtils.d(BackgroundService.class.getName(), "fetchModules: " + response);
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}			
	}

	/**
	 * Сохранение push-токена на сервере будиста. 
	 * @param token токен
	 */
	private void registerPushTokenOnPrirelix(String token) {
		// error records why registration failed. The success path returns early, so the clearing
		// below runs only on failure.
		String error = null;
		
		try {
			SaveTokenCommand command = new SaveTokenCommand(getApplicationContext());
			command.setToken(token);
			
			Response response = command.getResponse();
			
			if ((response != null) && (response.isSuccess())) {
				Preferences preferences = new Preferences(getApplicationContext());
				preferences.setPushToken(token);
				
				LogUtils.d(BackgroundService.class.getName(), "registerPushTokenOnPrirelix: " + token);
				return;
			} else {
				if (response != null) {
					// The reason is the server's first error for a non-success response, or a
					// fixed marker when the response is null. An exception supplies its message
					// instead.
					error = response.getFirstError();
				} else {
					error = "<response is null>";
				}
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
			error = e.getMessage();
		}
		
		LogUtils.e(BackgroundService.class.getName(), "registerPushTokenOnPrirelix error: " + error + ". Delete push token from preferences.");
		
		Preferences preferences = new Preferences(getApplicationContext());
		// Clears the stored token after any failure.
		preferences.setPushToken(null);
	}
	
	private void checkRequestCount() {
		try {
			RecordRequestCountCommand recordRequestCountCommand = new RecordRequestCountCommand(getApplicationContext());
			
			RequestCountResponse response = recordRequestCountCommand.getResponse();
			
			// The count is stored before MY_REQUEST_NUMBER_CHANGED is broadcast, so receivers read
			// the new value.
			if ((response != null) && (response.isSuccess())) {
				Preferences preferences = new Preferences(getApplicationContext());
				
				preferences.setMyRequestsCount(response.getCount());
				
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}
	}

	private void checkBalance() {
		try {
			BillingService billingService = new BillingService(getApplicationContext());
			// All of the work is in BillingService.fetchBalance. Exceptions are logged and
			// swallowed.
			billingService.fetchBalance();
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}		
	}
	
	private void checkTutorials() {
		try {
			GetTutorMinutesCommand getTutorMinutesCommand = new GetTutorMinutesCommand(getApplicationContext());
			
			TutorMinutesResponse response = getTutorMinutesCommand.getResponse();
			
			if ((response != null) && (response.isSuccess())) {
				DB db = new DB(getApplicationContext());
				
				// showOld is checked first, so when both flags are true only the old branch runs.
				// Each branch passes the same number to both DB setters.
				if (response.isShowOld()) {
					if (response.isBeforeTrial()) {							
						db.SetTutorialNew(3);
						db.SetTutorialNotSkippable(3);
					} else {
						db.SetTutorialNew(4);
						db.SetTutorialNotSkippable(4);
					}
				} else if (response.isShowNew()) {

					db.SetTutorialNew(2);
					db.SetTutorialNotSkippable(2);
					
					// Only the new-tutorial branch triggers the splash broadcast.
					sendShowSplashBroadcast();
				}
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}		
		
	}
	
	private void sendShowSplashBroadcast() {
		Intent intent = new Intent();
		intent.setAction("ru.prirelix.action.SHOWTUTORIAL");
		// Uses Context.sendBroadcast rather than LocalBroadcastManager, so this action reaches
		// receivers registered with the system, unlike the local events elsewhere in this service.
		sendBroadcast(intent);
	}
		
	private void fetchProfile() {
		try {
			ProfileReadCommand command = new ProfileReadCommand(getApplicationContext());
			
			ProfileResponse response = command.getResponse();
			
			// On success the profile is saved first, and then USER_PROFILE_IS_FETCHED is sent
			// locally.
			if ((response != null) && response.isSuccess()) {
				Preferences preferences = new Preferences(getApplicationContext());
				
				preferences.setProfile(response.getProfile());
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BroadcastEvent.USER_PROFILE_IS_FETCHED.getAction()));
			}
		} catch (Exception e) {
			LogUtils.e(BackgroundService.class.getName(), e);
		}				
	}
	
}
