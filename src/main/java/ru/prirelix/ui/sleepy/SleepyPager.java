/*
 * Pages Sleepy items for one list through a single shared PageIterator. Each fetch runs a
 * GetSleepyCommand with the iterator's offset and limit, plus a type code chosen by the selector.
 * setSelector must be called before the first fetch, and the pager starts with hasMore set to
 * true.
 */
package ru.prirelix.ui.sleepy;

import android.app.Activity;

import java.util.Collection;

import ru.prirelix.api.alarm.GetSleepyCommand;
import ru.prirelix.api.domain.Sleepy;
import ru.prirelix.api.response.SleepyResponse;
import ru.prirelix.core.PageIterator;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.enu.SleepySelector;

public class SleepyPager extends ResourcePager<Sleepy> {

    private Activity activity;
    private SleepySelector selector;

    public SleepyPager(Activity activity) {
        this.activity= activity;
        hasMore = true;
    }

    @Override
    protected Object getId(Sleepy item) {
        // The item id is its hashCode, so two items with equal hashes get the same id.
        return item.hashCode();
    }

    @Override
    public PageIterator<Sleepy> createIterator(int page, int size) {
        // Pages are counted from 1, so page 3 gives an offset of 2 * LIMIT. With page 0 the
        // offset is left as it was.
        if (page >= 1) {
            sleepyPageIterator.setOffset((page - 1) * PageIterator.LIMIT);
        }
        // Every page returns the same iterator instance; only its offset changes.
        return sleepyPageIterator;
    }

    public void setSelector(SleepySelector selector) {
        this.selector = selector;
    }

    PageIterator<Sleepy> sleepyPageIterator = new PageIterator<Sleepy>() {
        @Override
        protected Collection<Sleepy> nextInternal(int offset, int limit) {
            GetSleepyCommand command = new GetSleepyCommand(activity);
            command.setLimit(limit);
            command.setOffset(offset);
            // MY, FREE and HOTTIME map to type codes 2, 1 and 0; any other selector value leaves
            // the type unset.
            switch(selector){
                case MY:
                    command.setType(2);
                    break;
                case FREE:
                    command.setType(1);
                    break;
                case HOTTIME:
                    command.setType(0);
                    break;
            }
            SleepyResponse response= command.getResponse();
            return response.getSleepiesList();
        }
    };
}
