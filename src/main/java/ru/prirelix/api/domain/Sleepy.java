/*
 * Represents one dated slot with counts of girls and boys, subscriber counters, and hot,
 * subscribed and prime flags, plus header, source and day-number text. The constructor derives the
 * two-digit day number from the date through Android's DateFormat. Equality and hashing depend
 * only on the date and the two counts, and getSleepyId maps the date to an integer down to the
 * minute.
 */
package ru.prirelix.api.domain;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Date;

public class Sleepy implements Serializable {
    private Date mDate;
    private int mGirls;
    private int mBoys;
    private int mSubscribers;
    private int mSubscribersSavers;
    /**
     * Set only by the constructor, since no setter exists.
     */
    private boolean mIsHot;
    private boolean mIsSubscribed;
    private boolean mIsPrime;
    private String header;
    private String dayNumber;
    private String source;

    public Sleepy(Date _date, int _girls, int _boys, boolean _isHot) {
        this.mDate = _date;
        this.mGirls = _girls;
        this.mBoys = _boys;
        this.mIsHot = _isHot;
        this.mIsSubscribed = false;
        // Computed once here, for example "05" for the fifth day. setDate does not refresh it, so
        // after a date change it goes stale unless setDayNumber is also called.
        this.dayNumber = DateFormat.format("dd", _date).toString();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(String dayNumber) {
        this.dayNumber = dayNumber;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isIsPrime() {
        return mIsPrime;
    }

    public void setIsPrime(boolean mIsPrime) {
        this.mIsPrime = mIsPrime;
    }

    public int getSubscribersSavers() {
        return mSubscribersSavers;
    }

    public void setSubscribersSavers(int mSubscribersSavers) {
        this.mSubscribersSavers = mSubscribersSavers;
    }

    public int getSubscribers() {
        return mSubscribers;
    }

    public void setSubscribers(int mSubscribers) {
        this.mSubscribers = mSubscribers;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date _date) {
        this.mDate = _date;
    }

    public int getGirls() {
        return mGirls;
    }

    public void setGirls(int _girls) {
        this.mGirls = _girls;
    }

    public int getBoys() {
        return mBoys;
    }

    public void setBoys(int _boys) {
        this.mBoys = _boys;
    }

    public boolean isHot() {
        return mIsHot;
    }

    public boolean isSubscribed() {
        return mIsSubscribed;
    }

    public void setIsSubscribed(boolean _isSubscribed) {
        this.mIsSubscribed = _isSubscribed;
    }

    @Override
    public boolean equals(Object o) {
        // Subscribers, flags and text fields are ignored, so two slots with equal date, girls and
        // boys compare equal even when their subscription state differs.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sleepy sleepy = (Sleepy) o;

        if (mBoys != sleepy.mBoys) return false;
        if (mGirls != sleepy.mGirls) return false;
        // Null-safe date check: two null dates are equal, and a null against a non-null date is
        // not.
        return !(mDate != null ? !mDate.equals(sleepy.mDate) : sleepy.mDate != null);

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects always give equal hash codes. A
        // null date contributes 0.
        int result = mDate != null ? mDate.hashCode() : 0;
        result = 31 * result + mGirls;
        result = 31 * result + mBoys;
        return result;
    }

    /**
     * The id depends only on the date, so two slots in the same minute share an id even when
     * equals reports them different.
     */
    public int getSleepyId() {
        final Date date = getDate();
        // Uses the deprecated Date getters in the default time zone: year minus 1900 and a 0-based
        // month. Each minute gets its own id: for 2015-03-05 07:30 this gives
        // ((115 * 12 + 2) * 31 + 5 - 1) * 1440 + 7 * 60 + 30 = 61698690. A null date
        // throws NullPointerException.
        return ((date.getYear() * 12 + date.getMonth()) * 31 + date.getDate() - 1) * 1440
                + date.getHours() * 60 + date.getMinutes();
    }

    @Override
    public String toString() {
        // Lists every field except mIsPrime.
        return "Sleepy{" +
                "mDate=" + mDate +
                ", mGirls=" + mGirls +
                ", mBoys=" + mBoys +
                ", mSubscribers=" + mSubscribers +
                ", mSubscribersSavers=" + mSubscribersSavers +
                ", mIsHot=" + mIsHot +
                ", mIsSubscribed=" + mIsSubscribed +
                ", header='" + header + '\'' +
                ", dayNumber='" + dayNumber + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
