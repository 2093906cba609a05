/*
 * Describes live activity from a server reply: counts of boys and girls online, and the next free
 * time slot. fromJSON builds the object, taking the counts from the first entry of items when
 * count is positive, and the slot from near_free. shouldSubscribe is true when both counts are
 * zero, and getNextDate parses the stored datetime text.
 */
package ru.prirelix.api.response;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveResponse extends Response implements Serializable {
	int live_girls = 0;
	int live_boys = 0;

	String datetime;
	int timeLeft;

	/**
	 * Created lazily in getSDF and shared by all instances, using the pattern yyyy-MM-dd HH:mm:ss.
	 */
	private static SimpleDateFormat mSdf;

	public LiveResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}
	
	public boolean shouldSubscribe() {
		return this.live_boys == 0 && this.live_girls == 0;
	}

	public Date getNextDate() {
		SimpleDateFormat sdf = LiveResponse.getSDF();
		Date date = null;
		try {
			// Text that does not fit the pattern, such as a date without the time part, makes
			// parse throw. The exception is ignored, so the method returns null.
			date = sdf.parse(datetime);
		} catch (ParseException e) {

		}
		return date;
	}

	private static SimpleDateFormat getSDF() {
		if (mSdf == null) {
			mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return mSdf;
	}

	public static LiveResponse fromJSON(JSONObject json) throws JSONException {
		LiveResponse response = null;
		// A null input gives a null result, not an empty response.
		if (json != null) {
			response = new LiveResponse("ok", "No_error");
			// Only items[0] is read and any further items are ignored. When count is 0 or missing,
			// both counts stay 0 and shouldSubscribe returns true.
			if (json.has("count") && json.getInt("count") > 0
					&& json.has("items")) {
				JSONObject i0 = json.getJSONArray("items").getJSONObject(0);
				if(i0.has("guys")){
					response.setLiveBoys(i0.getInt("guys"));
				}
				if(i0.has("girls")){
					response.setLiveGirls(i0.getInt("girls"));
				}
				
			}
			if (json.has("near_free") && !json.isNull("near_free")) {

				JSONObject nearFree = json.getJSONObject("near_free");
				if(nearFree.has("datetime")){
					response.setDatetime(nearFree.getString("datetime"));
				}
				if(nearFree.has("time_left")){
					response.setTimeLeft(nearFree.getInt("time_left"));
				}
			}
		}
		return response;
	}

	public void setLiveBoys(int v) {
		this.live_boys = v;
	}

	public int getLiveBoys() {
		return this.live_boys;
	}

	public void setLiveGirls(int v) {
		this.live_girls = v;
	}

	public int getLiveGirls() {
		return this.live_girls;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

}
