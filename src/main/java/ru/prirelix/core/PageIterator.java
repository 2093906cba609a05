package ru.prirelix.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a server list page by page, LIMIT items a page, starting at the offset last set. A page
 * shorter than LIMIT (or none at all) is the last one. Pagers keep one instance and move it with
 * setOffset, which also makes it ready to read again.
 */
public abstract class PageIterator<V> implements Iterator<Collection<V>> {

    public static final int LIMIT = 20;

    private int offset;

    private boolean hasNext = true;

    public void setOffset(int offset) {
        this.offset = offset;
        hasNext = true;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Collection<V> next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        Collection<V> page = nextInternal(offset, LIMIT);
        offset += LIMIT;
        hasNext = page != null && page.size() >= LIMIT;
        return page;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches the items from offset on, at most limit of them as the server counts; null means
     * nothing.
     */
    protected abstract Collection<V> nextInternal(int offset, int limit);
}
