/*
 * Inflates the list-header layout once and attaches it to a header-capable list adapter, exposing
 * the view so the owner can fill in the winner details. The constructor's string resource argument
 * is not used.
 */
package ru.prirelix.ui.top;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.prirelix.R;
import ru.prirelix.ui.HeaderFooterListAdapter;

public class TopListHeader {

    private HeaderFooterListAdapter<?> adapter;

    private final View view;

    public TopListHeader(Context context, int stringResId) {
        this.view = LayoutInflater.from(context).inflate(R.layout.top_list_header, null);
    }

    /**
     * Adds the header to the adapter and returns this object for chaining. Calling it twice would
     * add the same view twice.
     */
    public TopListHeader setList(HeaderFooterListAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.addHeader(this.view);
        return this;
    }

    public View getHeaderView() {
        return view;
    }
}
