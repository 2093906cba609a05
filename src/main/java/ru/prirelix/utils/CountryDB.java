package ru.prirelix.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * International dialling codes (from libphonenumber) and country names (from Locale). Codes are
 * digit strings without "+", countries are ISO 3166 codes such as "RU". A code shared by several
 * countries ("7", "1") belongs to its main country.
 */
public class CountryDB {

    private static Map<String, String> sCountryByCode;

    public CountryDB(Context context) {
        synchronized (CountryDB.class) {
            if (sCountryByCode == null) {
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                Map<String, String> map = new HashMap<String, String>();
                for (String region : util.getSupportedRegions()) {
                    int code = util.getCountryCodeForRegion(region);
                    if (code > 0 && region.equals(util.getRegionCodeForCountryCode(code))) {
                        map.put(Integer.toString(code), region);
                    }
                }
                sCountryByCode = map;
            }
        }
    }

    /**
     * @param prefix the first dialled digits
     * @return dialling code to country, for every code that starts with prefix or that prefix
     * starts with: "79" gives "7" (RU); "38" gives "380" (UA), "381" (RS) and the others
     */
    public HashMap<String, String> getCountriesByPrefix(String prefix) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : sCountryByCode.entrySet()) {
            String code = entry.getKey();
            if (code.startsWith(prefix) || prefix.startsWith(code)) {
                result.put(code, entry.getValue());
            }
        }
        return result;
    }

    /**
     * @return the country's name in the device language, e.g. "Россия" for "RU"
     */
    public String getCountryNameByCode(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }
}
