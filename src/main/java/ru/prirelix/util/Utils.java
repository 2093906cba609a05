/*
 * Static helpers for device capability checks, analytics event logging and building the purchase
 * option lines for a robot's prices. The price lines get a smaller grey tail with either the old
 * sale price or a computed saving against the day price.
 */
package ru.prirelix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.market.Price;
import ru.prirelix.api.market.PriceContainer;
import ru.prirelix.api.market.Robot;

public class Utils {
    public static boolean isPhoneAvailable(final Context context) {
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, including a missing telephony service, is swallowed and reported as no
            // phone.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        catch (Exception e) {
            //soft ignore
        }
        return false;
    }

    public static boolean isIntentAvailable(Context ctx, String action) {
        final PackageManager packageManager = ctx.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity could reach.
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Регистрация события.
     * @param context текущий контекст
     * @param eventId уникальное имя события
     */
    public static void flurryLogEvent(final Context context, final String eventId, Map<String, String> eventParams) {
        LogUtils.d(Utils.class.getName(), StringUtils.isNotEmpty(context.getString(R.string.flurry_app_id)) ? "" : "disabled flurryLogEvent: " + eventId + ", params: " + eventParams);
        // An empty app id turns analytics off and leaves only the debug log. Otherwise a session
        // is opened, the event is logged and the session is closed, once for every event.
        if (StringUtils.isNotEmpty(context.getString(R.string.flurry_app_id))) {
            FlurryAgent.setUseHttps(true);
            FlurryAgent.onStartSession(context, context.getString(R.string.flurry_app_id));
            FlurryAgent.logEvent(eventId, eventParams);
            FlurryAgent.onEndSession(context);
        }
    }
    
    public static CharSequence[] getTitles(Context context, Robot robot) {
        final List<CharSequence> titles = new ArrayList<CharSequence>();
        // A null robot or price container yields an empty array, not null.
        if (robot == null || robot.getPrice() == null) {
            return titles.toArray(new CharSequence[titles.size()]);
        }
        final PriceContainer priceContainer = robot.getPrice();
        // The day line has no saving to compare against, so its computed discount is 0.
        if (priceContainer.getDay() != null && priceContainer.getDay().isNotNull()) {
            titles.add(createLine(context, priceContainer.getDay(), "день", 0));
        }
        if (priceContainer.getWeek() != null && priceContainer.getWeek().isNotNull()) {
            // The saving is measured against seven day prices; without a day price there is none.
            // Example: day 10, week 60 gives a saving of 10.
            titles.add(createLine(context,
                    priceContainer.getWeek(), "неделю",
                    priceContainer.getDay() != null
                            ? (priceContainer.getDay().getValue() * 7) - priceContainer.getWeek().getValue()
                            : 0));
        }
        if (priceContainer.getMonth() != null && priceContainer.getMonth().isNotNull()) {
            // Example: day 10 and month 250 give a saving of 300 - 250 = 50. A negative result
            // shows no saving, since only positive amounts are displayed.
            titles.add(createLine(context,
                    priceContainer.getMonth(), "месяц",
                    priceContainer.getDay() != null
                            ? (priceContainer.getDay().getValue() * 30) - priceContainer.getMonth().getValue()
                            : 0));
        }
        return titles.toArray(new CharSequence[titles.size()]);
    }

    private static Spannable createLine(Context context, Price price, String line, float calculatedDiscount) {
        // The price is cut to an int, so 99.9 shows as 99.
        final String title = "Купить на " + line + " за " + ((int) price.getValue()) + " руб.";
        // A sale price shows the old price and drops the computed saving; otherwise the saving is
        // used.
        return price.isSale()
                ? getSpannableForDiscount(context, title, price.getPrice(), 0)
                : getSpannableForDiscount(context, title, 0, calculatedDiscount);
    }

    private static Spannable getSpannableForDiscount(Context context, String title, float price, float calculatedDiscount) {
        String description = "";
        if (price > 0) {
            description = "\nСтарая цена ";
        }
        else if (calculatedDiscount > 0) {
            description = "\nВы экономите ";
        }
        String priceText = "";
        // The old price wins over the saving; if neither is positive, the title is returned with
        // no extra text or styling.
        final float priceValue = price > 0 ? price : (calculatedDiscount > 0 ? calculatedDiscount : 0);
        if (priceValue > 0) {
            priceText = " руб.";
            priceText = ((int) priceValue) + priceText;
        }
        final Spannable spannable = new SpannableString(title + description + priceText);
        if (priceValue > 0) {
            // Both spans run from the end of the title to the end of the text, covering the new
            // line, the label and the amount, which become grey and 0.8 times the size.
            final int start = title.length();
            final int end = spannable.length();
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
    
}
