/*
 * Shows one paged list of Sleepy items, filtered by a selector that comes from the fragment
 * arguments or saved state. onAttach creates the pager, and onCreate then hands it the selector,
 * so these two calls must run in that order. Tapping an item opens a dialog. Confirming it
 * restarts a loader that subscribes or unsubscribes, and a successful result refreshes the lists.
 * Each list load adds day headers, and the MY list reports its size to the controller. The field
 * lastDayNumber is shared between onLoadFinished and forceRefresh.
 */
package ru.prirelix.ui.sleepy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Sleepy;
import ru.prirelix.api.response.Response;
import ru.prirelix.api.subscribe.SubscribeCommand;
import ru.prirelix.api.subscribe.UnsubscribeCommand;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.enu.SleepySelector;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagedItemFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.LogUtils;

public class SleepyListFragment extends PagedItemFragment<Sleepy> {

    protected OnItemSelectedListener callback;
    private String lastDayNumber;
    protected SleepySelector selector;
    protected ISleepyController sleepyController;
    protected SleepyPager sleepyPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sleepy_item_list, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both OnItemSelectedListener and ISleepyController, or
        // these casts throw ClassCastException.
        callback = (OnItemSelectedListener) activity;
        sleepyController = (ISleepyController) activity;
        // The pager is created here because onCreate, which runs after onAttach, calls setSelector
        // on it.
        sleepyPager = new SleepyPager(getActivity());
    }

    @Override
    protected ResourcePager<Sleepy> createPager() {
        return sleepyPager;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading_sleepies;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreate having already set selector from the arguments or the saved state.
        switch (selector) {
            case MY:
                setEmptyText(getString(R.string.my_sleepy_empty));
                break;
            default:
                setEmptyText(getString(R.string.empty));
        }
    }

    public void onDestroyView() {
        // Clears the adapter before the view goes away, so the destroyed ListView drops its
        // reference to the adapter.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected void configureList(Activity activity, ListView listView) {
        super.configureList(activity, listView);
        listView.setDividerHeight(0);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first and the arguments second, so when both hold "enumeration" the
        // argument value wins.
        if (savedInstanceState != null && savedInstanceState.containsKey("enumeration")) {
            this.selector = (SleepySelector) savedInstanceState.getSerializable("enumeration");
        }

        if (this.getArguments() != null && this.getArguments().containsKey("enumeration")) {
            this.selector = (SleepySelector) this.getArguments().getSerializable("enumeration");
        }
        // The pager reads this selector when its iterator fetches a page, to choose the request
        // type.
        this.sleepyPager.setSelector(selector);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<Sleepy> createAdapter(List<Sleepy> items) {
        return new SleepyListAdapter(getActivity(), items);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("enumeration", this.selector);
    }

    private void showConfirmation(final Sleepy sleepy) {
        // The title is the beautified day followed by the hour and minutes in 24-hour form, for
        // example a day label then "07:30".
        String date = DateHelper.beatifyAlarmDate(sleepy.getDate()) + " в " + DateFormat.format("kk:mm", sleepy.getDate());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(date);
        builder.setMessage("Дождитесь звонка и разбудите соню");
        // The label reflects the current state, and performSubscribe sends the opposite request.
        builder.setPositiveButton(sleepy.isSubscribed() ? "Отписаться" : "Подписаться", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performSubscribe(sleepy);
            }
        });
        builder.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void performSubscribe(final Sleepy sleepy) {
        Bundle data = new Bundle();
        // "value" carries the current subscription flag: true makes the loader unsubscribe, false
        // makes it subscribe.
        data.putBoolean("value", sleepy.isSubscribed());
        data.putSerializable("date", sleepy.getDate());
        // If the fragment is not visible, the request is dropped without any feedback.
        if (isVisible()) {
            // The loader id is the sleepy id, so tapping the same item again replaces its pending
            // request, while different items get separate loaders.
            getActivity().getSupportLoaderManager().restartLoader(sleepy.getSleepyId(), data, subscribeCallbacks);
        }
    }


    protected LoaderManager.LoaderCallbacks<Response> subscribeCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(int i, final Bundle bundle) {
            // The progress indicator shown here is cleared in onLoadFinished or onLoaderReset.
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    boolean isSubscribed = bundle.getBoolean("value");
                    Date date = (Date) bundle.getSerializable("date");
                    if (isSubscribed) {
                        UnsubscribeCommand command = new UnsubscribeCommand(getActivity());
                        command.setDate(date);
                        return command.getResponse();
                    } else {
                        SubscribeCommand command = new SubscribeCommand(getActivity());
                        command.setDate(date);
                        return command.getResponse();
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response response) {
            refreshInProgress(false);
            // A null response shows no toast and triggers no refresh, but the menu is still
            // invalidated below.
            if (null != response) {
                if (response.isSuccess()) {
                    // Asks the controller to refresh the lists for this selector, then reloads
                    // this list; forceRefresh also resets the day headers.
                    sleepyController.refreshLists(selector);
                    forceRefresh();
                } else {
                    // Only the first error message is shown, as a long toast.
                    Toast.makeText(loader.getContext(), response.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
            //Refresh menu
            if (isVisible()) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            refreshInProgress(false);
            //Refresh menu
            if (isVisible()) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    };

    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The position comes from the ListView, so any header views it holds are counted in it.
        final Sleepy sleepy = (Sleepy) l.getItemAtPosition(position);
        LogUtils.d(SleepyListFragment.class.getName(), "onListItemClick: " + sleepy);
        showConfirmation(sleepy);
    }


    @Override
    public Loader<List<Sleepy>> onCreateLoader(final int id, final Bundle args) {
        // Wraps the parent loader and delegates the actual fetch to it.
        final ThrowableLoader<List<Sleepy>> parentLoader = (ThrowableLoader<List<Sleepy>>) super.onCreateLoader(id, args);
        return new ThrowableLoader<List<Sleepy>>(getActivity(), items) {
            @Override
            public List<Sleepy> loadData() throws Exception {
                // If the fragment has lost its activity by load time, returns an empty list
                // instead of calling the parent loader.
                return getActivity() != null ? parentLoader.loadData() : Collections.<Sleepy>emptyList();
            }
        };
    }

    @Override
    protected void forceRefresh() {
        // Reset so the first item of the reloaded list gets a header again.
        lastDayNumber = null;
        super.forceRefresh();
    }

    @Override
    public void onLoadFinished(Loader<List<Sleepy>> loader, List<Sleepy> items) {
        //Добавление заголовков для дат
        for (Sleepy sleepy : items) {
            // Day numbers "5", "5", "6" put headers on the first and third items. lastDayNumber
            // carries over between loads, so a page whose first item has the same day as the
            // previous page's last item gets no header. Items with a null day number get no header
            // and leave lastDayNumber as it was.
            String dayNumber = sleepy.getDayNumber();
            if (dayNumber != null && !dayNumber.equals(lastDayNumber)) {
                sleepy.setHeader(DateHelper.beatifyAlarmDate(sleepy.getDate()));
                lastDayNumber = dayNumber;
            }
        }
        super.onLoadFinished(loader, items);

        //Передаём количество подписок
        if (this.selector == SleepySelector.MY) {
            // Reports the size of the list passed to this load, which the adapter shows in the MY
            // tab title.
            sleepyController.setSubscriptionsCount(items.size());
        }
    }
}
