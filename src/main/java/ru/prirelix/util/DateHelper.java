/*
 * Parses server date strings and turns dates into short Russian phrases, relative to the device's
 * current day. Each beatify method compares the date with today, and in some cases yesterday or
 * tomorrow, through isSameDay. When none match, it falls back to the day number followed by a
 * genitive month name from monthNames. timeToStr separately formats a millisecond duration as a
 * clock-style string. A null input gives "" from the beatify methods and null from parse.
 */
package ru.prirelix.util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date-time routines
 */
public class DateHelper {

    /**
     * Indexed by Calendar.MONTH, from 0 for January to 11. The genitive forms read correctly after
     * a day number, as in "5 марта".
     */
    private final static String[] monthNames = { "января", "февраля", "марта",
                                                 "апреля", "мая", "июня", "июля",
                                                 "августа", "сентября", "октября",
                                                 "ноября", "декабря" };

    public static Date parse(String dateString) {
        Date date = null;
        if (dateString != null) {
            try {
                // A new formatter is made on each call, using the default time zone and locale.
                // The kk field reads hours in 1–24 form, and a string that doesn't match makes the
                // method return null.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                date = df.parse(dateString);
            } catch (ParseException e) {
                date = null;
            }
        }
        return date;
    }

    public static String beatifyDate(Date date) {
        String result = "";
        if (date == null) {
            result = "";
        } else {
            /* date calculations */
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, +1);

            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);

            // Checks today first, then yesterday, then tomorrow, each built from the clock at call
            // time. The 00 number pattern pads to two digits, so 9:05 today gives "сегодня в
            // 09:05".
            if (isSameDay(Calendar.getInstance(), dateCalendar)) {
                result = MessageFormat.format("сегодня в {0,number,00}:{1,number,00}", dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
            } else if (isSameDay(yesterday, dateCalendar)) {
                result = MessageFormat.format("вчера в {0,number,00}:{1,number,00}", dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
            } else if (isSameDay(tomorrow, dateCalendar)) {
                result = MessageFormat.format("завтра в {0,number,00}:{1,number,00}", dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
            } else {
                // For example, the 7th of March at 9:30 gives "7 марта в 09:30". The year is never
                // shown.
                result = MessageFormat.format("{0} {1} в {2,number,00}:{3,number,00}",
                        dateCalendar.get(Calendar.DAY_OF_MONTH), monthNames[dateCalendar.get(Calendar.MONTH)], dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
            }
        }

        return result;
    }

    public static String beatifyAlarmDate(Date date) {
        String result = "";
        if (date == null) {
            result = "";
        } else {
            /* date calculations */
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, +1);

            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);

            // Produces the Russian weekday name, for example "понедельник" for a Monday.
            SimpleDateFormat dayWeekFormatter = new SimpleDateFormat("EEEE", new Locale("ru"));
            String day = dayWeekFormatter.format(date);

            if (isSameDay(Calendar.getInstance(), dateCalendar)) {
                // Lowercasing runs after formatting, so the result reads "сегодня, " followed by
                // the weekday. The fallback branch is built from lowercase parts and is not
                // lowercased.
                result = MessageFormat.format("Сегодня, {0}", day).toLowerCase(Locale.getDefault());
            } else if (isSameDay(tomorrow, dateCalendar)) {
                result = MessageFormat.format("Завтра, {0}", day).toLowerCase(Locale.getDefault());
            } else {
                result = MessageFormat.format("{0} {1}, {2}",
                        dateCalendar.get(Calendar.DAY_OF_MONTH), monthNames[dateCalendar.get(Calendar.MONTH)], day);
            }
        }

        return result;
    }

    public static String beatifyRobotExpirationDate(Date date) {
        String result = "";
        if (date == null) {
            result = "";
        } else {
            /* date calculations */
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, +1);

            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);

            SimpleDateFormat dayWeekFormatter = new SimpleDateFormat("EEEE", new Locale("ru"));
            String day = dayWeekFormatter.format(date);

            if (isSameDay(Calendar.getInstance(), dateCalendar)) {
                // Same branches as beatifyAlarmDate, but today and tomorrow show the time instead
                // of the weekday. For example, 18:00 tomorrow gives "завтра, 18:00".
                result = MessageFormat.format("Сегодня, {0,number,00}:{1,number,00}", dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE))
                        .toLowerCase(Locale.getDefault());
            } else if (isSameDay(tomorrow, dateCalendar)) {
                result = MessageFormat.format("Завтра, {0,number,00}:{1,number,00}", dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE))
                        .toLowerCase(Locale.getDefault());
            } else {
                result = MessageFormat.format("{0} {1}, {2}",
                        dateCalendar.get(Calendar.DAY_OF_MONTH), monthNames[dateCalendar.get(Calendar.MONTH)], day);
            }
        }

        return result;
    }

    public static String beatifyAlarmEditDate(Date date) {
        String result = "";
        if (date == null) {
            result = "";
        } else {
            /* date calculations */
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, +1);

            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);

            if (isSameDay(Calendar.getInstance(), dateCalendar)) {
                result = "Сегодня";
            } else if (isSameDay(tomorrow, dateCalendar)) {
                result = "Завтра";
            } else {
                // Dates past tomorrow use the Russian locale's full month name, a day padded to
                // two digits and a four-digit year.
                SimpleDateFormat simpleDf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
                result = simpleDf.format(date);
            }
        }

        return result;
    }

    /**
     * Compares only day, month and year, each read in that Calendar's own zone, so the time of day
     * is ignored. Every caller here builds both calendars with Calendar.getInstance, which uses
     * the default zone.
     */
    private static boolean isSameDay(Calendar day, Calendar calendar) {
        return (day.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                day.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));
    }

    /**
     * Hours appear only when at least one full hour is present. For non-negative input, minutes
     * and seconds are always padded to two digits, and leftover milliseconds under a second are
     * dropped. For example, 3,725,000 gives hours 1, rest 125,000, minutes 2 and seconds 5, so
     * "1:02:05". 65,000 gives "01:05".
     */
    public static String timeToStr(int mmsec) {
        int hours;
        int mins;
        int secs;
        int rest;
        String res = "";

        hours = mmsec / (3600 * 1000);
        rest = mmsec % (3600 * 1000);

        if (hours > 0) {
            res = Integer.toString(hours) + ":";
        }

        mins = rest / 60000;
        rest = rest % 60000;

        if ((mins >= 0) || (hours > 0)) {
            if (mins < 10) {
                res += "0";
            }
        }

        res += Integer.toString(mins) + ":";

        secs = rest / 1000;

        if (secs < 10) {
            res += "0";
        }

        res += Integer.toString(secs);

        return res;
    }
}
