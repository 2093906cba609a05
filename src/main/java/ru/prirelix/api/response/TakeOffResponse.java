/*
 * Decodes the startup response: a set of enabled module names, a three-state main-client flag with
 * its name, a robot transport string, optional missed-alarm ids and an optional splash banner.
 * parseFromJson fills these fields, and the getters derive answers from them, such as the
 * MainClient value and whether a missed alarm exists.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.enu.MainClient;

public class TakeOffResponse extends Response {

	private int contentId;
	private int robotId;
	private int alarmId;
	private Set<String> modules=new HashSet<String>();
	/**
	 * Boxed so it can hold three states: null means the server gave no answer, otherwise true or
	 * false.
	 */
	private Boolean mainClient;
	private String robotTransport;
	private String mainClientName;
	private Banner splash;

	public TakeOffResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
		modules= new HashSet<String>();
	}

	public Banner getSplash()
	{
		return splash;
	}

	public void setSplash(Banner splash)
	{
		this.splash = splash;
	}

	/**
	 * список модулей из ответа сервера
	 */
	public Set<String> getModules() {
		return modules;
	}
 
	/**
	 * 
	 * @return является ли текущий клиент основным клиентом
	 */
	public boolean isMainClient() {
		return mainClient == null ? false : mainClient;
	}
	
	public String getMainClientName() {
		return mainClientName;
	}

	public String getRobotTransport() {
		return robotTransport;
	}

	public MainClient getMainClient() {
		return mainClient == null ? MainClient.UNDEFINED : mainClient ? MainClient.YES : MainClient.NO;
	}
	
	public void parseFromJson(JSONObject json) throws JSONException {
		if(json.has("modules")){
			JSONArray lst = json.getJSONArray("modules");
			for(int i=0;i<lst.length();i++){
				// Names are added to the existing set, so duplicates collapse and a second parse
				// call adds to rather than replaces the earlier modules.
				modules.add(lst.getString(i));
			}
		}
		if (json.has("is_main_client")) {
			if (json.isNull("is_main_client")) {
				// An explicit JSON null resets the flag to unknown, which getMainClient reports as
				// UNDEFINED and isMainClient as false; a missing key leaves the previous value.
				mainClient = null;
			} else {
				mainClient = json.getBoolean("is_main_client");
			}
		}
		if (json.has("main_client_name")) {
			mainClientName = json.getString("main_client_name");
		}
		if (json.has("robot_transport")) {
			robotTransport = json.getString("robot_transport");
		}

		if (json.has("missed_alarm") && !json.isNull("missed_alarm"))
		{
			JSONObject alarm = json.getJSONObject("missed_alarm");
			// Each id missing from the alarm object becomes 0.
			robotId = alarm.has("robot_id")?alarm.getInt("robot_id"):0;
			contentId = alarm.has("content_id")?alarm.getInt("content_id"):0;
			alarmId = alarm.has("alarm_id")?alarm.getInt("alarm_id"):0;
		}

		if (json.has("splash") && !json.isNull("splash"))
		{
			Gson GSON = new GsonBuilder().setFieldNamingPolicy(
					FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

			splash = GSON.fromJson(json.getJSONObject("splash").toString(), Banner.class);
		}
	}

	/**
	 * Есть ли пропущенный будильник
	 */
	public boolean isMissedAlarmExists()
	{
		// Both the content and alarm ids must be positive; the robot id is not checked. For
		// example content_id 5 with alarm_id 0 gives false.
		return contentId>0&&alarmId>0;
	}

	public int getRobotId()
	{
		return robotId;
	}

	public int getContentId()
	{
		return contentId;
	}

	public int getAlarmId()
	{
		return alarmId;
	}

	@Override
	public String toString()
	{
		return "TakeOffResponse{" +
				"mainClient=" + mainClient +
				", modules=" + modules +
				", robotTransport=" + robotTransport +
				", mainClientName=" + mainClientName +
				", splash=" + splash +
				'}';
	}
}
