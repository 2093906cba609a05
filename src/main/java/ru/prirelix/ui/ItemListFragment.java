package ru.prirelix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.prirelix.R;

/**
 * List screen fed by loader 0. The layout holds the list (@android:id/list), the empty text
 * (@android:id/empty) and the progress view (pb_loading). A failed load keeps the items shown and
 * toasts getErrorMessage. The host's options menu is left to the activity.
 */
public abstract class ItemListFragment<E> extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<E>> {

    /**
     * Never null; a subclass may seed it (e.g. with cached data) before the first load.
     */
    protected List<E> items = new ArrayList<E>();

    private ListView listView;

    private TextView emptyView;

    private View progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        progressBar = view.findViewById(R.id.pb_loading);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        configureList(getActivity(), listView);
    }

    /**
     * Sets the list adapter; overriders call super first and then use getListAdapter().
     */
    protected void configureList(Activity activity, ListView listView) {
        listView.setAdapter(new HeaderFooterListAdapter<SingleTypeAdapter<E>>(listView, createAdapter(items)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (items.isEmpty()) {
            showProgress();
        } else {
            showList();
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyView = null;
        progressBar = null;
        super.onDestroyView();
    }

    /**
     * Reloads the list.
     */
    public void refresh() {
        forceRefresh();
    }

    protected void forceRefresh() {
        if (isUsable()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
        refreshInProgress(false);
        final Exception exception = getException(loader);
        if (exception != null) {
            if (isUsable()) {
                Toast.makeText(getActivity(), getErrorMessage(exception), Toast.LENGTH_LONG).show();
            }
        } else if (items != null) {
            this.items = items;
            if (getListAdapter() != null) {
                getListAdapter().getWrappedAdapter().setItems(items.toArray());
            }
        }
        showList();
    }

    @Override
    public void onLoaderReset(Loader<List<E>> loader) {
    }

    /**
     * Shows the rows, or the empty text when there are none; a list with headers stays shown.
     */
    protected void showList() {
        if (listView == null) {
            return;
        }
        final boolean empty = items.isEmpty();
        final HeaderFooterListAdapter<SingleTypeAdapter<E>> adapter = getListAdapter();
        final boolean hasHeaders = adapter != null && adapter.getHeadersCount() > 0;
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(!empty || hasHeaders ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the list and the empty text behind the progress view.
     */
    protected void showProgress() {
        if (listView == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        return listView;
    }

    @SuppressWarnings("unchecked")
    protected HeaderFooterListAdapter<SingleTypeAdapter<E>> getListAdapter() {
        if (listView == null) {
            return null;
        }
        return (HeaderFooterListAdapter<SingleTypeAdapter<E>>) listView.getAdapter();
    }

    protected ItemListFragment<E> setListAdapter(final ListAdapter adapter) {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        return this;
    }

    protected ItemListFragment<E> setEmptyText(final String message) {
        if (emptyView != null) {
            emptyView.setText(message);
        }
        return this;
    }

    /**
     * String resource of the message shown when loading fails.
     */
    protected abstract int getErrorMessage(Exception exception);

    protected abstract SingleTypeAdapter<E> createAdapter(final List<E> items);
}
