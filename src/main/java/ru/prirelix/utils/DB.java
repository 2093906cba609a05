/*
 * Keeps per-install settings in the "prirelix_data" shared preferences: help and tutorial flags, a
 * profile flag, and payment currency, cost, debt and free duration. It also builds a set of ids
 * from the sleepy table, deleting rows whose date has passed before reading it. Every setter
 * writes synchronously with commit. setAppContext must run before the no-argument constructor or
 * GetFreeDurationString, because both read the static context rather than the instance context.
 */
package ru.prirelix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashSet;

import ru.prirelix.R;

/**
 * Wraps the "prirelix_data" preferences and the shared sleepy table; the table helper and the
 * subscribed-id cache are static and shared by every instance.
 */
public class DB {

    /**
     * Created lazily by the first DB(Context) or by getSubscribed, then reused by every instance.
     */
    private static SleepyDB sSleepyDB = null;
    /**
     * Filled on the first getSubscribed call and returned as-is afterwards, so later inserts into
     * or deletions from the table are not reflected. Callers receive this shared set itself.
     */
    private static HashSet<Integer> sSubscribed = null;
    /**
     * Dereferenced by the no-argument constructor and GetFreeDurationString, so it has to be set
     * first.
     */
    private static Context sAppContext;

    private SharedPreferences mSettings;
    private Context mContext;

    public DB(Context caller) {
        mContext = caller;
        mSettings = mContext.getSharedPreferences("prirelix_data", Context.MODE_PRIVATE);
        if (sSleepyDB == null) {
            sSleepyDB = new SleepyDB(caller);
        }
    }

    /**
     * Does not open the table helper; getSubscribed creates it from mContext when it is still
     * null.
     */
    public DB() {
        mContext = sAppContext;
        mSettings = mContext.getSharedPreferences("prirelix_data", Context.MODE_PRIVATE);
    }

    public Context getMainContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    /**
     * The purge and the read happen only on the first call. For example, a row whose date is 1000
     * ms since the epoch is deleted, and its id never enters the set.
     */
    public synchronized HashSet<Integer>getSubscribed() {

        if (sSubscribed != null) {
            return sSubscribed;
        }

        if (sSleepyDB == null) {
            sSleepyDB = new SleepyDB(mContext);
        }
        SQLiteDatabase db = sSleepyDB.getWritableDatabase();

        Date date = new Date();
        long l = date.getTime();
        // date holds milliseconds since the epoch, matching Date.getTime, so expired rows are
        // dropped before any id is collected.
        db.execSQL("DELETE FROM sleepy WHERE date<" + l + ";");

        Cursor localCursor = db.rawQuery("select id from sleepy;", null);
        int count = localCursor.getCount();
        // On an empty cursor, count is 0, so the loop never calls getInt even though moveToFirst
        // fails.
        localCursor.moveToFirst();
        sSubscribed = new HashSet<Integer>();
        for (int i = 0; i < count; i++) {
            // Duplicate ids in the table collapse into one set entry.
            sSubscribed.add(localCursor.getInt(0));
            localCursor.moveToNext();
        }
        localCursor.close();

        return sSubscribed;
    }
    
    public void setIsBoy(boolean is_boy) {

        mSettings.edit().putBoolean("profile_sexnew", is_boy)
                .commit();
    }
    
    /**
     * Maps screen types 0 to 5 to their preference keys. Any other type returns false without
     * reading preferences. setHelpShown uses the same mapping, so the two switches must stay in
     * step.
     */
    public boolean isHelpShown(int screen_type) {
    	
    	String prop_name = null;
    	
    	switch (screen_type) {
			case 0:
				prop_name = "sleepy_infonew";
				break;
    		case 1:
    			prop_name = "com_infonew";
    			break;
    		case 2:
    			prop_name = "alarm_infonew";
    			break;
    		case 3:
    			prop_name = "profile_infonew";
    			break;
    		case 4:
    			prop_name = "tutorial_base_new";
    			break;
    		case 5:
    			prop_name = "tutorial_payment_new";
    			break;
			default:
				break;
    	}
    	
    	boolean value = false;
    	if (prop_name != null) {
        
    		value = mSettings.getBoolean(prop_name, false);
    	}
    	    	    
        return value;
    }
    
    public void setHelpShown(int screen_type, boolean value) {

    	String prop_name = null;
    	
    	switch (screen_type) {
			case 0:
				prop_name = "sleepy_infonew";
				break;
    		case 1:
    			prop_name = "com_infonew";
    			break;
    		case 2:
    			prop_name = "alarm_infonew";
    			break;
    		case 3:
    			prop_name = "profile_infonew";
    			break;
    		case 4:
    			prop_name = "tutorial_base_new";
    			break;
    		case 5:
    			prop_name = "tutorial_payment_new";
    			break;
			default:
				break;
    	}
    
        // Unknown screen types are silently ignored, so nothing is written.
        if (prop_name != null) {
        	mSettings.edit().putBoolean(prop_name, value)
        		.commit();
        }
    }

    /**
     * Each value is committed on its own, so currency and cost are two separate writes rather than
     * one atomic change.
     */
    public void SetPayment(String _currency, float _cost){
        mSettings.edit().putString("payment_currency", _currency).commit();
        mSettings.edit().putFloat("payment_cost", _cost).commit();
    }

    /**
     * Stores the debt amount and two minute counts as three separate commits.
     */
    public void SetDebt(float _debt, int _minutes, int minutesMy)
	{
        mSettings.edit().putFloat("payment_debt", _debt).commit();
        mSettings.edit().putInt("payment_debt_minutes", _minutes).commit();
        mSettings.edit().putInt("payment_debt_minutes_my", minutesMy).commit();
	}

    public void setUnpaidRecordsNumber(int number) {
        mSettings.edit().putInt("payment_unpaid_records", number).commit();
    }

    public int getUnpaidRecordsNumber() {
        return mSettings.getInt("payment_unpaid_records", 0);
    }
	
	/**
	 * When nothing has been stored, these getters fall back to an empty currency and zero cost,
	 * debt and minutes.
	 */
	public String GetPaymentCurrency(){
		return mSettings.getString("payment_currency", "");
	}
	public float GetPaymentCost(){
		return mSettings.getFloat("payment_cost",0);
	}
	public float GetPaymentDebt(){
		return mSettings.getFloat("payment_debt",0);
	}
	public int GetPaymentDebtMinutes(){
		return mSettings.getInt("payment_debt_minutes",0);
	}

    public void SetTutorialNew(int _value){
        mSettings.edit().putInt("tutorial_new", _value).commit();
    }

    public int GetTutorialNew(){
        return mSettings.getInt("tutorial_new", 0);
    }

    public void SetTutorialNotSkippable(int _value){
        mSettings.edit().putInt("tutorial_notskippable", _value).commit();
    }

    public int GetTutorialNotSkippable(){
        return mSettings.getInt("tutorial_notskippable", 0);
    }

    public void SetFreeDuration(int _value){
        mSettings.edit().putInt("payment_free_duration", _value).commit();
    }

    /**
     * Falls back to 120 when no free duration has been stored.
     */
    public int GetFreeDuration(){
        return mSettings.getInt("payment_free_duration", 120);
    }

    /**
     * The value 120 is shown as "2" plus the minutes string. Any other value is shown as its raw
     * number plus the seconds string, so 90 becomes "90 " followed by the payment_sec text.
     */
    public String GetFreeDurationString(){
        int time = mSettings.getInt("payment_free_duration", 120);
        String result;
        if (time == 120){
            result =  "2 "+sAppContext.getResources().getString(R.string.payment_min);
        }
        else {
            result =  Integer.toString(time)+" "+sAppContext.getResources().getString(R.string.payment_sec);
        }
        return result;
    }
}
