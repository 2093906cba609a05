/*
 * Wraps a BaseAdapter and keeps its header and footer rows in two lists shared with the
 * HeaderViewListAdapter superclass, so adding to or removing from them changes what the list
 * shows. After each change it calls notifyDataSetChanged on the wrapped adapter; the superclass
 * passes observer registration to that adapter, so the ListView then reads the new counts. New
 * fixed views are built as FixedViewInfo objects of the given ListView and are marked not
 * selectable.
 */
package ru.prirelix.ui;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List adapter that shows fixed views above and below the rows of the wrapped adapter. Headers
 * and footers can be added and removed while the list is shown; they are not clickable items.
 */
public class HeaderFooterListAdapter<E extends BaseAdapter> extends HeaderViewListAdapter {

    private final ListView list;

    private final ArrayList<ListView.FixedViewInfo> headers;

    private final ArrayList<ListView.FixedViewInfo> footers;

    private final E wrapped;

    public HeaderFooterListAdapter(final ListView list, final E adapter) {
        this(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), list, adapter);
    }

    /**
     * Taking the lists as parameters lets the same list objects reach both super and the fields,
     * which the public constructor could not do before its super call.
     */
    private HeaderFooterListAdapter(final ArrayList<ListView.FixedViewInfo> headers,
                                    final ArrayList<ListView.FixedViewInfo> footers,
                                    final ListView list, final E adapter) {
        super(headers, footers, adapter);
        this.headers = headers;
        this.footers = footers;
        this.list = list;
        this.wrapped = adapter;
    }

    public HeaderFooterListAdapter<E> addHeader(final View view) {
        headers.add(fixedView(view));
        wrapped.notifyDataSetChanged();
        return this;
    }

    public HeaderFooterListAdapter<E> addFooter(final View view) {
        footers.add(fixedView(view));
        wrapped.notifyDataSetChanged();
        return this;
    }

    @Override
    public boolean removeHeader(final View view) {
        // super removes the matching entry from the shared list and reports whether it was there,
        // so a view that was never added causes no refresh.
        final boolean removed = super.removeHeader(view);
        if (removed) {
            wrapped.notifyDataSetChanged();
        }
        return removed;
    }

    @Override
    public boolean removeFooter(final View view) {
        final boolean removed = super.removeFooter(view);
        if (removed) {
            wrapped.notifyDataSetChanged();
        }
        return removed;
    }

    @Override
    public E getWrappedAdapter() {
        return wrapped;
    }

    private ListView.FixedViewInfo fixedView(final View view) {
        // FixedViewInfo is an inner class of ListView, so it needs the list as its outer instance.
        final ListView.FixedViewInfo info = list.new FixedViewInfo();
        info.view = view;
        info.isSelectable = false;
        return info;
    }
}
