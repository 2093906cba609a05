/*
 * Turns an elapsed time, given as seconds or as a past Date, into a DateDifference holding a whole
 * count and a PeriodType unit, and renders it as a Russian short label or an English "ago" label.
 * Both getPastString overloads choose the largest unit whose threshold the time reaches and divide
 * with truncation. The seconds overload stops at hours, while the Date overload goes on to days,
 * months and years.
 */
package ru.prirelix.util;

import java.util.Date;

import ru.prirelix.enu.PeriodType;

public class DateParser {

    
    public static DateDifference getPastString(int seconds) {
        // Multiplying by 1000L keeps the product in long, so a large second count can't overflow
        // int. For example, 5,400 seconds is 5,400,000 ms, which reaches 3,600,000 and gives 1
        // HOUR.
        long milliseconds = seconds * 1000L;
        DateDifference result;
        if (milliseconds < 60000) {
            long secs = milliseconds / 1000;
            result = new DateDifference(secs, PeriodType.SECOND);
        } else if (milliseconds < 3600000) {
            long minutes = milliseconds / 60000;
            result = new DateDifference(minutes, PeriodType.MINUTE);
        } else {
            long hours = milliseconds / 3600000;
            result = new DateDifference(hours, PeriodType.HOUR);
        }

        return result;
    }

    public static DateDifference getPastString(Date date) {
        // Date-time Math
        long diff = new Date().getTime() - date.getTime();

        DateDifference result;
        if (diff < 60000) {
            long seconds = diff / 1000;
            result = new DateDifference(seconds, PeriodType.SECOND);
        } else if (diff < 3600000) {
            long minutes = diff / 60000;
            result = new DateDifference(minutes, PeriodType.MINUTE);
        } else if (diff < 86400000) {
            long hours = diff / 3600000;
            result = new DateDifference(hours, PeriodType.HOUR);
        } else if (diff < 2678400000L) {
            long days = diff / 86400000;
            result = new DateDifference(days, PeriodType.DAY);
        } else if (diff < 32140800000L) {
            long months = diff / 2678400000L;
            result = new DateDifference(months, PeriodType.MONTH);
        } else {
            long years = diff / 32140800000L;
            result = new DateDifference(years, PeriodType.YEAR);
        }

        return result;
    }
    
    /**
     * Both fields are public and mutable, and equals and hashCode use both.
     */
    public static class DateDifference {
        public long value;
        public PeriodType periodType;

        public DateDifference() {
        }

        public DateDifference(long value, PeriodType periodType) {
            this.value = value;
            this.periodType = periodType;
        }
        
        public long getValue() {
            return value;
        }
        
        public PeriodType getPeriodType() {
            return periodType;
        }
        
        public String getShortLabel() {
            // Zero or a negative value gives "только что". Otherwise the result is the value, a
            // space, the unit's short label and ". назад".
            return this.value <= 0 ? "только что" : value + " " + this.periodType.getShortLabel() + ". назад";
        }
        
        public String getLabel() {
            // An "s" is appended to the unit label only when value exceeds 1, so 1 stays singular
            // before " ago".
            return this.value <= 0 ? "только что" : value + " " +
                                                     this.periodType.getLabel() +
                                                     (value > 1 ? "s" : "") + " ago";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DateDifference that = (DateDifference) o;

            if (value != that.value) return false;
            if (periodType != that.periodType) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the long's upper and lower halves into one int, then mixes in the period type.
            int result = (int) (value ^ (value >>> 32));
            result = 31 * result + (periodType != null ? periodType.hashCode() : 0);
            return result;
        }
    }
}
