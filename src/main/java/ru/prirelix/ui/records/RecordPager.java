/*
 * Pages through records for a list by giving ResourcePager one shared PageIterator, whose fetch
 * sends RecordsListCommand with the current selector, sort order, period and user filter. The
 * setters set that state, and recordSelector must be set before the first page is fetched because
 * nextInternal reads it directly. Each fetched page also stores a request count in Preferences and
 * may broadcast MY_REQUEST_NUMBER_CHANGED through LocalBroadcastManager so listeners can react.
 */
package ru.prirelix.ui.records;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collection;

import ru.prirelix.api.domain.Record;
import ru.prirelix.api.record.RecordsListCommand;
import ru.prirelix.api.response.RecordResponse;
import ru.prirelix.core.PageIterator;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.enu.RecordSortOrder;
import ru.prirelix.enu.RecordSortPeriod;
import ru.prirelix.util.Preferences;

public class RecordPager extends ResourcePager<Record> {

    private RecordSelector recordSelector;
    /**
     * Defaults to the WEEK period and AVERAGE order; setting either to null leaves it out of the
     * request.
     */
    private RecordSortPeriod recordSortPeriod = RecordSortPeriod.WEEK;
    private RecordSortOrder recordSortOrder = RecordSortOrder.AVERAGE;
    /**
     * 0 by default, meaning no user filter, because only positive ids are sent.
     */
    private int userId;
    private Activity activity;

    public RecordPager(Activity c) {
        this.activity = c;
        hasMore = true;
    }

    @Override
    protected Object getId(Record item) {
        return item.getId();
    }

    @Override
    public PageIterator<Record> createIterator(int page, int size) {
        // Pages count from 1, so page 3 starts at offset 2 × LIMIT; page 0 or lower keeps the
        // previous offset, and the same iterator instance is always returned.
        if (page >= 1) {
            recordPageIterator.setOffset((page - 1) * PageIterator.LIMIT);
        }
        return recordPageIterator;
    }

    PageIterator<Record> recordPageIterator = new PageIterator<Record>() {
        @Override
        protected Collection<Record> nextInternal(final int offset, final int limit) {
            final RecordsListCommand command = new RecordsListCommand(activity);
            command.setType(recordSelector.getValue());
            command.setLimit(limit);
            command.setOffset(offset);
            if (recordSortOrder != null) {
                command.setOrder(recordSortOrder.getCode());
            }
            if (recordSortPeriod != null) {
                command.setPeriod(recordSortPeriod.getCode());
            }
            if (userId > 0) {
                command.setUserId(userId);
            }

            final RecordResponse resp = command.getResponse();
            // On the MY_REQUEST list the response's total count is stored instead of its request
            // count.
            int requests = resp.getRequestCount();
            if (recordSelector == RecordSelector.MY_REQUEST) {
                requests = resp.getCount();
            }

            final Preferences preferences = new Preferences(activity);
            // Writes the preference only when the value changed.
            if (preferences.getMyRequestsCount() != requests) {
                preferences.setMyRequestsCount(requests);
            }

            // Broadcasts whenever requests is positive, and always on the MY_REQUEST list, so a
            // drop to zero is still announced there.
            if (requests > 0 || recordSelector == RecordSelector.MY_REQUEST) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
            }

            return resp.getRecordsList();
        }
    };

    public void setRecordSelector(final RecordSelector recordSelector) {
        this.recordSelector = recordSelector;
    }

    public void setRecordSortPeriod(final RecordSortPeriod period) {
        recordSortPeriod = period;
    }

    public void setRecordSortOrder(final RecordSortOrder order) {
        this.recordSortOrder = order;
    }

    public RecordSortPeriod getRecordSortPeriod() {
        return recordSortPeriod;
    }

    public RecordSortOrder getRecordSortOrder() {
        return recordSortOrder;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }
}
