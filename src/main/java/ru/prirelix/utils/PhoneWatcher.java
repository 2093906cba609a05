/*
 * Watches a phone-number field, keeps its text as "+" followed by digits only, and shows a country
 * flag and name once the digits identify a country. Candidate countries come from CountryDB, keyed
 * by two-digit prefixes. check narrows them using the typed digits. tryShowIcon and hideIcon
 * switch the display on and off. beforeTextChanged records the previous length, so
 * afterTextChanged can tell a paste from single keystrokes. setCountryIcon and setCountryTitle may
 * replace the target views at any time.
 */
package ru.prirelix.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PhoneWatcher implements TextWatcher {

	private CountryDB mCountryDB;
	private Context mContext;
	private ImageView mCountryIcon;
	private TextView mCountryTitle;
	/**
	 * Candidate countries, mapping dialling-code keys to country codes. This is null until loaded
	 * and is reset by hideIcon.
	 */
	private HashMap<String, String> mCountries;

	private boolean mCountryShown = false;
	/**
	 * Length of the field text below which the shown country is hidden again.
	 */
	private int mShownAt = 0;
	private int mBefore = 0;
	
	
	public PhoneWatcher(Context ctx, CountryDB database, ImageView icon_view) {
		mCountryDB = database;		
		mContext = ctx;
		mCountryIcon = icon_view;
	}
	
	/**
	 * Used after a paste. It needs more than "+" plus two digits and loads candidates by the two
	 * digits following "+".
	 */
	private void refresh(String text) {
		
		if (text.length() > 3) {
			mCountries = mCountryDB.getCountriesByPrefix(text.substring(1, 3));
			check(text);
		}
		
	}
	
	// Returns the single value shared by all entries, or null if they differ
	private String checkMap(HashMap<String, String> map) {
		
		String result = null;
		
		if (!map.isEmpty()) {
			
			Iterator<String> iterator = map.values().iterator();
			String first_value = iterator.next();
			if (iterator.hasNext()) {
				
				do {
					String next_value = iterator.next();
					if (!next_value.equals(first_value)) {
						result = null;
						break;
					}
					result = next_value;
				} while (iterator.hasNext());
			}
			else {
				result = first_value;
			}
		}
			
		return result;
	}
	
	/**
	 * Collects the entries whose key starts with filter. The do-while reads an element before
	 * testing hasNext, so source must not be empty; check only calls this when mCountries is
	 * non-empty.
	 */
	private HashMap<String, String> filterMap(HashMap<String, String> source, String filter) {
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		Set<String> source_keys = source.keySet();
		Iterator<String> iterator = source_keys.iterator();
		do {
			String key = iterator.next();
			
			if (key.startsWith(filter)) {
				result.put(key, source.get(key));
			}
						
		} while (iterator.hasNext());

		return result;		
	}
	
	/**
	 * Picks a country in three stages: the single value shared by all candidates, then the single
	 * value among keys starting with the digits, then the longest key that is a prefix of the
	 * digits. For "+7912" with no key starting "7912", it tries "791", "79" and "7" in turn.
	 */
	private void check(String text) {

		if (mCountries == null || mCountries.isEmpty()) {
			return;
		}

		String current_text = text.replace("+", "");
		String value = null;
		String where = null;
		
		value = checkMap(mCountries);
		if (value != null) {
			
			where = value;
		}
		
		if (where == null) {
			
			HashMap<String, String> filtered = filterMap(mCountries, current_text);
			value = checkMap(filtered);
			if (value != null) {
				
				where = value;
			}
		
			if (filtered.isEmpty()) {
				
				int i = current_text.length() - 1;
				
				// The containsKey test also runs once with i at 0, on the empty string, before the
				// i > 0 check ends the loop.
				while (!mCountries.containsKey(current_text.substring(0, i)) && i > 0) {
					i--;
				}
			
				if (i != 0) {
					
					current_text = current_text.substring(0, i);
					where = mCountries.get(current_text);
					// The added space makes mShownAt one larger. A match on key "79" gives "79 "
					// and mShownAt 4, so the country hides when the text drops to "+79".
					current_text += " ";
				}
			}
		}
			
		if (where != null) {
			
			tryShowIcon(where);
		}
        
        if (mCountryShown) {
        	
        	// Set only when tryShowIcon found a flag. Otherwise the next keystroke runs check
        	// again.
        	mShownAt = current_text.length() + 1;
        }
	}
	
	/**
	 * The flag is looked up as a drawable named "zflag_" plus the lowercased code in the
	 * ru.prirelix package. A zero identifier means there is no such drawable, so nothing is shown
	 * and mCountryShown stays false.
	 */
	private void tryShowIcon(String countryCode) {
		
		String flag_filename = "drawable/zflag_" + countryCode.toLowerCase();
        
        int flag = mContext.getResources().getIdentifier(flag_filename, null, "ru.prirelix");
        if (flag != 0) {

            if (mCountryIcon != null) {

        		mCountryIcon.setImageResource(flag);
        		mCountryIcon.setVisibility(View.VISIBLE);
            }
            
            String title = mCountryDB.getCountryNameByCode(countryCode);
            if (mCountryTitle != null && title != null) {
            	
            	mCountryTitle.setText(title);
            	mCountryTitle.setVisibility(View.VISIBLE);
            }
        	mCountryShown = true;
        }
	}
	
	private void hideIcon() {
		
		if (mCountryIcon != null)
			mCountryIcon.setVisibility(View.INVISIBLE);
		
		if (mCountryTitle != null) {
			
			mCountryTitle.setVisibility(View.INVISIBLE);
		}
		
    	mCountryShown = false;
    	mShownAt = 0;
    	// Clearing the candidates forces afterTextChanged to reload them from the prefix on the
    	// next input.
    	mCountries = null;
	}
	
	public void setCountryIcon(ImageView view) {
		
		mCountryIcon = view;
	}
	
	public void setCountryTitle(TextView view) {
		
		mCountryTitle = view;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		mBefore = s.length();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable text) {

        String phone = text.toString();
        String result = phone;
        
		Boolean matched = phone.matches("^\\+\\d*"); //matched if text is "+" followed only by digits
        if (!matched) {
        	
        	// Removes every non-digit and puts "+" in front. An emptied field becomes "+".
        	phone = phone.replaceAll("\\D", "");
            result = "+" + phone;
        }
        
        if (Math.abs(mBefore - result.length()) > 3) { //length changed by more than 3 characters at once, e.g. pasted text
        	
        	this.refresh(result);
        }
        else {
        	
            if (!mCountryShown) {
            	
            	// At "+" plus two digits, candidates are loaded by those two digits. For longer
            	// text they are loaded by the first two digits only if none are loaded yet.
            	if (result.length() == 3) {
            		
    				mCountries = mCountryDB.getCountriesByPrefix(result.substring(1));
    			}
    			else
    				if (result.length() > 3  && mCountries == null) {
    	    			
    	    			mCountries = mCountryDB.getCountriesByPrefix(result.substring(1, 3));
    	    		}
            
            	if (mCountries != null) {
            		
            		if (result.length() >= 3) {
            			
            			this.check(result);
            		}
            	}
            }
            else {
            	
        		// While a country is shown, only shrinking below mShownAt matters. Further digits
        		// do not re-run check.
        		if (result.length() < mShownAt) {
        			
        			this.hideIcon();
        		}
        	}
        }
       
        // phone differs from result only when normalisation happened. Writing result back triggers
        // this watcher again, but the text then matches and is not replaced a second time.
        if (!phone.equals(result)) {
        	
            if (text.length() == 0) {
            	
                text.append(result);
            } else {
            	
                text.replace(0, text.length(), result);
            }
        }
	}

}
