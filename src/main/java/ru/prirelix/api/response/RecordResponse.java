/*
 * Holds a list of records decoded from server JSON, plus two counters, on top of the shared error
 * state of Response. The static recordFromJson copies each known key of a record object into a new
 * Record and passes its nested person and payment objects to recordPersonFromJson and
 * paidStatusFromJson. Every key is optional: a field is set only when its key is present and not
 * JSON null, so absent keys keep the domain object's defaults. Callers build the Record array
 * themselves and pass it to the three-argument constructor.
 */
package ru.prirelix.api.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.PaidStatus;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.util.DateHelper;

public class RecordResponse extends Response implements Serializable {
	private int count, requestCount;
	/**
	 * Starts as an empty array, so the no-argument constructor yields no records; the
	 * three-argument constructor may replace it with null, which getRecordsList turns into an
	 * empty list.
	 */
	private Record[] _records = new Record[0];

	public RecordResponse() {
		super("ok", "No_error");
	}

	public RecordResponse(String _mCode, String _mErrorMessage, Record[] records) {
		super(_mCode, _mErrorMessage);
		this._records = records;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public Record[] getRecords() {
		return _records;
	}
	public List<Record> getRecordsList(){
		// Returns a new ArrayList copy, so adding or removing items in it leaves the stored array
		// unchanged.
		return _records!=null?new ArrayList<Record>(Arrays.asList(_records)):new ArrayList<Record>();
	}

	public static RecordPerson recordPersonFromJson(JSONObject json) throws JSONException
	{
		RecordPerson p = new RecordPerson();
		// Each guard skips keys that are missing or JSON null; a present value of the wrong kind,
		// such as text under id that is not a number, makes getInt throw JSONException.
		if (json.has("id") && !json.isNull("id"))
		{
			p.setId(json.getInt("id"));
		}
		if (json.has("name") && !json.isNull("name"))
		{
			p.setName(json.getString("name"));
		}
		if (json.has("age") && !json.isNull("age"))
		{
			p.setAge(json.getInt("age"));
		}
		if (json.has("region") && !json.isNull("region"))
		{
			p.setRegion(json.getString("region"));
		}
		if (json.has("country_id") && !json.isNull("country_id"))
		{
			p.setCountry_id(json.getInt("country_id"));
		}
		if (json.has("country_prefix") && !json.isNull("country_prefix"))
		{
			p.setCountryPrefix(json.getString("country_prefix"));
		}
		if (json.has("sex") && !json.isNull("sex"))
		{
			p.setSex(json.getInt("sex"));
		}
		return p;
	}

	public static PaidStatus paidStatusFromJson(JSONObject json) throws JSONException
	{
		PaidStatus paidStatus = new PaidStatus();

		if (json.has("status") && !json.isNull("status"))
		{
			paidStatus.setStatus(json.getString("status"));
		}
		if (json.has("abuse_status") && !json.isNull("abuse_status"))
		{
			paidStatus.setAbuseString(json.getString("abuse_status"));
		}
		if (json.has("is_pay_two") && !json.isNull("is_pay_two"))
		{
			// getBoolean accepts a JSON boolean or the strings true and false in any case;
			// anything else throws JSONException.
			paidStatus.setPayForTwo(json.getBoolean("is_pay_two"));
		}
		if (json.has("minutes") && !json.isNull("minutes"))
		{
			paidStatus.setMinutes(json.getInt("minutes"));
		}
		if (json.has("amount") && !json.isNull("amount"))
		{
			paidStatus.setAmount(json.getDouble("amount"));
		}

		return paidStatus;
	}

	/**
	 * Nested sleepy, prirelix and paid objects are built by the helpers above. A non-object value
	 * under one of those keys throws JSONException.
	 */
	public static Record recordFromJson(JSONObject json) throws JSONException {
		Record rec = new Record();
		if (json.has("id") && !json.isNull("id")){
			rec.setId(json.getInt("id"));
		}
		if (json.has("audio") && !json.isNull("audio")){
			rec.setAudio(json.getString("audio"));
		}
		if (json.has("plays") && !json.isNull("plays")){
			rec.setPlays(json.getInt("plays"));
		}
		if (json.has("comments") && !json.isNull("comments")){
			rec.setComments(json.getInt("comments"));
		}
		if (json.has("datetime") && !json.isNull("datetime")){
			rec.setDatetime(json.getString("datetime"));
		}
		if (json.has("rating") && !json.isNull("rating")){
			rec.setRating(json.getDouble("rating"));
		}
		if (json.has("vote") && !json.isNull("vote")){
			rec.setVote(json.getInt("vote"));
		}
		if (json.has("duration") && !json.isNull("duration")){
			rec.setDuration(json.getInt("duration"));
		}
		if (json.has("complaint") && !json.isNull("complaint")){
			rec.setComplaint(json.getBoolean("complaint"));
		}
		if (json.has("is_favorite") && !json.isNull("is_favorite")){
			rec.setIsFavorite(json.getBoolean("is_favorite"));
		}
		if (json.has("publish_status") && !json.isNull("publish_status")){
			rec.setPublishStatus(json.getString("publish_status"));
		}
		if (json.has("request_type") && !json.isNull("request_type")){
			rec.setRequestType(json.getString("request_type"));
		}
		if (json.has("record_type") && !json.isNull("record_type")){
			rec.setRecordType(json.getString("record_type"));
		}
		// СОЗДАНИЕ Объекта sleepy из json вложения
		if (json.has("sleepy")&& !json.isNull("sleepy"))
		{
			// The same person parser serves both the sleepy and prirelix objects, so both read one
			// key set.
			RecordPerson p =recordPersonFromJson(json.getJSONObject("sleepy"));
			rec.setSleepy(p);
		}
		//СОЗДАНИЕ Объекта prirelix из json вложения
		if (json.has("prirelix")&& !json.isNull("prirelix"))
		{
			RecordPerson p =recordPersonFromJson(json.getJSONObject("prirelix"));
			rec.setPrirelix(p);
		}

		if (json.has("paid")&& !json.isNull("paid"))
		{
			PaidStatus paidStatus =paidStatusFromJson(json.getJSONObject("paid"));
			rec.setPaidStatus(paidStatus);
		}


		// Runs after all fields are copied, so the formatted date is derived from the record as
		// filled in above; it is set even when no datetime key was present.
		rec.setDateFormatted(DateHelper.beatifyDate(rec.getDate()));
		return rec;
	}

}
