package ru.prirelix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.core.ResourcePager;

/**
 * List fed page by page from a ResourcePager. Scrolling to the end loads the next page; a
 * "loading" footer is shown while the pager has more.
 */
public abstract class PagedItemFragment<E> extends ItemListFragment<E> implements
        AbsListView.OnScrollListener {

    protected ResourcePager<E> pager;

    private View loadingFooter;

    private boolean footerShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = createPager();
    }

    /**
     * The pager of this list; subclasses configure it after super.onCreate.
     */
    protected abstract ResourcePager<E> createPager();

    /**
     * String resource of the footer text shown while the next page loads.
     */
    protected abstract int getLoadingMessage();

    @Override
    protected void configureList(Activity activity, ListView listView) {
        super.configureList(activity, listView);
        loadingFooter = activity.getLayoutInflater().inflate(R.layout.loading_item, listView, false);
        ((TextView) loadingFooter.findViewById(R.id.loading_text)).setText(getLoadingMessage());
        footerShown = false;
        listView.setOnScrollListener(this);
    }

    @Override
    public Loader<List<E>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader<List<E>>(getActivity(), items) {
            @Override
            public List<E> loadData() throws Exception {
                pager.next();
                return pager.getResources();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
        super.onLoadFinished(loader, items);
        showLoadingFooter(pager.hasMore());
    }

    /**
     * Reloads from the first page.
     */
    @Override
    protected void forceRefresh() {
        if (pager != null) {
            pager.clear();
        }
        super.forceRefresh();
    }

    /**
     * Reloads from the first page, showing the progress view instead of the list until done.
     */
    protected void forceRefresh(boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        forceRefresh();
    }

    private void showLoadingFooter(boolean show) {
        if (getListAdapter() == null || show == footerShown) {
            return;
        }
        if (show) {
            getListAdapter().addFooter(loadingFooter);
        } else {
            getListAdapter().removeFooter(loadingFooter);
        }
        footerShown = show;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!isUsable() || !pager.hasMore() || getLoaderManager().hasRunningLoaders()) {
            return;
        }
        if (getListView() != null && getListView().getLastVisiblePosition() >= pager.size()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
