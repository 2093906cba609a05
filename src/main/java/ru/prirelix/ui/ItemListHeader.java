/*
 * Inflates a header layout once and attaches it to a HeaderFooterListAdapter, remembering that
 * adapter so the same view can be removed later; removeFromList before setList does nothing, and
 * setList returns this for chaining.
 */
package ru.prirelix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ItemListHeader {
    private final View view;

    private HeaderFooterListAdapter<?> adapter;

    public ItemListHeader(final Context context, final int headerResId) {
        view = LayoutInflater.from(context).inflate(headerResId, null);
    }

    public ItemListHeader setList(final HeaderFooterListAdapter<?> adapter) {
        this.adapter = adapter;
        this.adapter.addHeader(view);
        return this;
    }

    public void removeFromList() {
        if (adapter != null) {
            adapter.removeHeader(view);
        }
    }

    public View getHeaderView() {
        return view;
    }
}
