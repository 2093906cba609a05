/*
 * Turns a server JSON object holding a sleepyheads array into two arrays of Sleepy: hot entries
 * and all others. fromJSON walks the array in order, lets parseDay build each entry, drops entries
 * whose datetime cannot be parsed and routes the rest by isHot. All parseDay calls share one
 * lazily created date format.
 */
package ru.prirelix.api.response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Sleepy;

public class SleepyResponse extends Response {

	private Sleepy[] _sleepies;
	private Sleepy[] _hots;
	private static SimpleDateFormat mSdf;

	// сортировка по дате
	Comparator<Sleepy> sleepyComparator = new Comparator<Sleepy>() {
		@Override
		public int compare(Sleepy sleepy, Sleepy sleepy1) {
			return sleepy.getDate().compareTo(sleepy1.getDate());
		}
	};

	public SleepyResponse(String _code, String _errorMessage,
			Sleepy[] sleepies, Sleepy[] hots) {
		super(_code, _errorMessage);
		this._sleepies = sleepies;
		this._hots = hots;
	}

	public Sleepy[] getSleepyps() {
		return _sleepies;
	}

    public List<Sleepy> getSleepiesList(){
        return _sleepies!=null?new ArrayList<Sleepy>(Arrays.asList(_sleepies)):new ArrayList<Sleepy>();
    }

	public Sleepy[] getHotSleepies(){
		return _hots;
	}
	
	private static SimpleDateFormat getSDF(){
		// Created on first use and then reused by every later call, since the field is static.
		if(mSdf==null){
			mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return mSdf;
	}

	public static SleepyResponse fromJSON(JSONObject json) throws JSONException {
		SleepyResponse response = null;
		// A null input yields a null response instead of an exception.
		if (json != null) {
			List<Sleepy> sleepies = new ArrayList<Sleepy>();
			List<Sleepy> sleepies_hots = new ArrayList<Sleepy>();
			// The sleepyheads key is required; without it getJSONArray throws JSONException.
			JSONArray sleepy_heads = json.getJSONArray("sleepyheads");
			int count = sleepy_heads.length();
			for (int i=0;i<count;i++) {
				Sleepy sleepy = parseDay(sleepy_heads.getJSONObject(i));
				if(sleepy!=null){
					if(sleepy.isHot()){
						sleepies_hots.add(sleepy);
					} else {
						sleepies.add(sleepy);
					}
				}
			}

			response = new SleepyResponse("ok","No_error",
					sleepies.toArray(new Sleepy[sleepies.size()]),
					sleepies_hots.toArray(new Sleepy[sleepies_hots.size()]));
		}
		return response;
	}
	
	private static Sleepy parseDay(JSONObject json) throws JSONException {
		String day_str = json.getString("datetime");
		SimpleDateFormat sdf = getSDF();
		Date startDate = null;
		try {
			startDate = sdf.parse(day_str);
		} catch (ParseException e) {
			// An unparseable datetime drops only this entry, whereas a missing numeric or boolean
			// key below throws and aborts the whole fromJSON call.
			return null;
		}
		int male = json.getInt("guys");
		int female = json.getInt("girls");
		boolean isHot = json.getBoolean("is_hot");
		// The constructor takes the girls count before the guys count.
		Sleepy sleepy = new Sleepy(startDate, female, male,isHot);
		sleepy.setSubscribers(json.getInt("subscribers_ratio"));
		sleepy.setSubscribersSavers(json.getInt("count_excess"));
		sleepy.setIsSubscribed(json.getBoolean("subscribed"));
		// Keeps the entry's raw JSON text.
		sleepy.setSource(json.toString());
		return sleepy;
	}
	
}
