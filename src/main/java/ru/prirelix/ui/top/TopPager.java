/*
 * Feeds `ResourcePager` with ranking pages for one period through a single reusable iterator.
 * `createIterator` positions that iterator by page, and `nextInternal` issues a list request with
 * the current offset, limit and period.
 */
package ru.prirelix.ui.top;

import android.app.Activity;

import java.util.Collection;

import ru.prirelix.api.top.TopListCommand;
import ru.prirelix.api.top.TopPerson;
import ru.prirelix.core.PageIterator;
import ru.prirelix.core.ResourcePager;

public class TopPager extends ResourcePager<TopPerson> {

	private Activity activity;
	private String period;

	public TopPager(Activity a) {
		activity = a;
		// Starts with `hasMore` set so the first page is requested.
		hasMore = true;
	}

	@Override
	protected Object getId(TopPerson item) {
		// Items are identified by their hash code.
		return item.hashCode();
	}

	@Override
	public PageIterator<TopPerson> createIterator(int page, int size) {
		// Pages count from 1. Page 3 gives offset 2 × `PageIterator.LIMIT`. Page 0 or below leaves
		// the previous offset in place. The same iterator object is returned every time.
		if (page >= 1) {
			topPageIterator.setOffset((page - 1) * PageIterator.LIMIT);
		}
		return topPageIterator;
	}

	PageIterator<TopPerson> topPageIterator = new PageIterator<TopPerson>() {

		@Override
		protected Collection<TopPerson> nextInternal(int offset, int limit) {
			TopListCommand cmd = new TopListCommand(TopPager.this.activity);
			cmd.setLimit(limit);
			cmd.setOffset(offset);
			// The period is read at request time, so `setPeriod` must be called before the first
			// load.
			cmd.setPeriod(TopPager.this.period);
			return cmd.getResponse().getTopListContainer().getItems();
		}
	};

	public void setPeriod(String period) {
		this.period = period;
	}
}
