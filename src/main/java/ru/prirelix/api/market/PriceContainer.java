/*
 * Groups the day, week and month prices of one robot and answers questions about them. It reports
 * whether any period has a price, how many are usable, and which period comes first. Every check
 * runs in the fixed order day, week, month.
 */
package ru.prirelix.api.market;

import java.io.Serializable;

public class PriceContainer implements Serializable {

    private Price day;
    private Price week;
    private Price month;

    /**
     * if any price have sale
     * @return status
     */
    public boolean isSale() {
        return (day!=null&&day.isSale())||(week!=null&&week.isSale())||(month!=null&&month.isSale());
    }

    public boolean havePrice() {
        return day!=null||month!=null||week!=null;
    }

    /**
     * Counts only periods whose Price is non-null and reports isNotNull. For example, day and
     * month set gives 2 and returns true, while month alone gives 1 and returns false.
     */
    public boolean hasSeveralPeriods() {
        int c = 0;
        if (day!=null&&day.isNotNull()) c++;
        if (week!=null&&week.isNotNull()) c++;
        if (month!=null&&month.isNotNull()) c++;

        return c>1;
    }

    /**
     * Falls back to month without checking it. The result may therefore be null, or a Price whose
     * isNotNull is false, when no period qualifies.
     */
    public Price getFirstPeriod() {
        if (day!=null&&day.isNotNull())
            return day;

        if (week!=null&&week.isNotNull())
            return week;

        return month;
    }

    /**
     * Mirrors getFirstPeriod's order, so the name returned always matches the Price that method
     * picks.
     */
    public String getFirstPeriodName() {
        if (day!=null&&day.isNotNull())
            return "day";

        if (week!=null&&week.isNotNull())
            return "week";

        return "month";
    }

    public Price getDay() {
        return day;
    }

    public void setDay(Price day) {
        this.day = day;
    }

    public Price getWeek() {
        return week;
    }

    public void setWeek(Price week) {
        this.week = week;
    }

    public Price getMonth() {
        return month;
    }

    public void setMonth(Price month) {
        this.month = month;
    }

    @Override
    public String toString() {
        return "PriceContainer{" +
                "day=" + day +
                ", week=" + week +
                ", month=" + month +
                '}';
    }
}
