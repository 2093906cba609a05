package ru.prirelix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items of the pages read so far, in server order, one entry per getId. Each next()
 * reads one more page; after clear() the following next() reads again as many pages as were
 * loaded, so a refreshed list keeps its length. A list's loaders may overlap: reads run one at a
 * time, and clear() (on the main thread) takes effect at the next read, so a read it overtook
 * keeps nothing of the list before it.
 */
public abstract class ResourcePager<E> {

    protected boolean hasMore;

    private final Map<Object, E> resources = new LinkedHashMap<Object, E>();

    /**
     * Next page to read, counted from 1.
     */
    private int page = 1;

    /**
     * Pages the next call of next() reads.
     */
    private int count = 1;

    /**
     * Set by clear() until the next read starts over.
     */
    private volatile boolean cleared;

    /**
     * Reads the next page (or the pages to reload after clear()). A failed read ends paging
     * until the next clear(), and the error goes on to the caller.
     */
    public synchronized void next() {
        if (cleared) {
            cleared = false;
            if (page > 1) {
                count = page - 1;
            }
            page = 1;
            resources.clear();
        }
        PageIterator<E> iterator = createIterator(page, -1);
        boolean emptyPage = false;
        try {
            for (int i = 0; i < count && iterator.hasNext(); i++) {
                Collection<E> items = iterator.next();
                if (cleared) {
                    return;
                }
                emptyPage = items == null || items.isEmpty();
                if (emptyPage) {
                    break;
                }
                for (E item : items) {
                    resources.put(getId(item), item);
                }
                page++;
            }
        } catch (RuntimeException e) {
            hasMore = false;
            throw e;
        }
        count = 1;
        hasMore = iterator.hasNext() && !emptyPage;
    }

    public synchronized List<E> getResources() {
        return new ArrayList<E>(resources.values());
    }

    public int size() {
        return resources.size();
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * The next read drops the items, starts from the first page and covers the pages loaded
     * before.
     */
    public ResourcePager<E> clear() {
        cleared = true;
        hasMore = true;
        return this;
    }

    protected abstract Object getId(E resource);

    /**
     * Iterator positioned at the given page (counted from 1); size is not used by the pagers.
     */
    public abstract PageIterator<E> createIterator(int page, int size);
}
