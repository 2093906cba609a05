/*
 * Shows a paged list of records for one RecordSelector mode, with sort spinners, per-mode empty
 * text, adapter and detail screen, backed by a RecordPager. The pager is created in onAttach and
 * then given the selector and user id in onCreate; the superclass asks for it through createPager
 * and drives loading through onCreateLoader and onLoadFinished. Changing a spinner, resuming, or
 * getting a successful result for request code 1 clears or refreshes the list. For request lists,
 * onLoadFinished puts a header on the first record of each run of one request type, using
 * lastRequestType to remember the previous type.
 */
package ru.prirelix.ui.records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.domain.Record;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.enu.RecordSortOrder;
import ru.prirelix.enu.RecordSortPeriod;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagedItemFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;

public class RecordsListFragment extends PagedItemFragment<Record> {
    /**
     * Set from the host activity in onAttach; attaching to an activity that does not implement
     * OnItemSelectedListener fails there.
     */
    protected OnItemSelectedListener callback;
    /**
     * Created in onAttach so it exists before onCreate configures it and before createPager hands
     * it to the superclass.
     */
    protected RecordPager recordPager;
    /**
     * Used when neither the saved state nor the arguments hold an "enumeration" entry.
     */
    private RecordSelector selector = RecordSelector.FAVORITES;
    /**
     * Request type of the last record that got a header; null means the next non-empty type starts
     * a new group.
     */
    private String lastRequestType;
    /**
     * Stays 0 unless a USER selector came with an "id"; only positive values reach the pager.
     */
    private int userId;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

        // The pager depends only on the activity here; the selector and user id are applied later
        // in onCreate.
        recordPager = new RecordPager(getActivity());
    }

    private LinearLayout spinnerLayout; 
    private Spinner sortOrderSpinner;
    private Spinner sortPeriodSpinner;
    
    
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinners are looked up in the activity's view hierarchy, not in this fragment's
        // view.
        spinnerLayout = (LinearLayout) getActivity().findViewById(R.id.spinner_layout);
        sortOrderSpinner = (Spinner) getActivity().findViewById(R.id.sort_order_spinner);
        sortPeriodSpinner = (Spinner) getActivity().findViewById(R.id.sort_period_spinner);

        // сортировка отображается только на лучших записях
        if (selector == RecordSelector.BEST) {
            spinnerLayout.setVisibility(View.VISIBLE);
            setupSpinners();
        }
    }
    
    
    /**
     * Each spinner gets label adapters, a listener, and then a selection matching the pager's
     * current value. The listener reloads only when the chosen value differs from the pager's, so
     * selecting the value the pager already holds does not clear the list.
     */
    private void setupSpinners() {
        ArrayAdapter<String> orderArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, RecordSortOrder.getLabels());
        orderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortOrderSpinner.setAdapter(orderArrayAdapter);

        sortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getByIndex can return null; a null value is ignored.
                RecordSortOrder sortOrder = RecordSortOrder.getByIndex(position);
                if (sortOrder != null && recordPager.getRecordSortOrder() != sortOrder) {
                    recordPager.setRecordSortOrder(sortOrder);
                    changeSortOrder();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sortOrderSpinner.setSelection(RecordSortOrder.getIndexByValue(recordPager.getRecordSortOrder()));

        ArrayAdapter<String> periodArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, RecordSortPeriod.getLabels());
        periodArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortPeriodSpinner.setAdapter(periodArrayAdapter);

        sortPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RecordSortPeriod sortPeriod = RecordSortPeriod.getByIndex(position);
                if (sortPeriod != null && recordPager.getRecordSortPeriod() != sortPeriod) {
                    recordPager.setRecordSortPeriod(sortPeriod);
                    changeSortOrder();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sortPeriodSpinner.setSelection(RecordSortPeriod.getIndexByValue(recordPager.getRecordSortPeriod()));
    }
    
    /**
     * Logs the new order and period labels as an analytics event, then clears the pager's pages so
     * the list reloads from the start under the new sort.
     */
    private void changeSortOrder() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Order", recordPager.getRecordSortOrder().getLabel());
        params.put("Period", recordPager.getRecordSortPeriod().getLabel());
        FlurryAgent.logEvent("Change sort order", params);
        recordPager.clear();
        forceRefresh(true);
    }
    
    
    @Override
    protected ResourcePager<Record> createPager() {
        return recordPager;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading_records;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // CASTING, MY, MY_REQUEST, FAVORITES and NOT_PAID each get their own empty text; every
        // other selector, such as BEST or USER, also sets the activity title from the selector's
        // title resource and uses the generic empty text.
        switch (selector) {
        case CASTING:
            setEmptyText(getString(R.string.casting_records_empty));
            break;
        case MY:
            setEmptyText(getString(R.string.my_records_empty));
            break;
        case MY_REQUEST:
            setEmptyText(getString(R.string.my_requests_empty));
            break;
        case FAVORITES:
            setEmptyText(getString(R.string.favorities_empty));
            break;
        case NOT_PAID:
            setEmptyText(getString(R.string.not_paid_empty));
            break;
        default:
            getActivity().setTitle(getString(selector.getTitleRes()));
            setEmptyText(getString(R.string.empty));
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the request type makes the next load start header grouping afresh, so the
        // first request record gets its header again.
        lastRequestType = null;
        forceRefresh();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the superclass tears down the view.
        setListAdapter(null);
        super.onDestroyView();
    }
    
    @Override
    protected void configureList(Activity activity, ListView listView) {
        super.configureList(activity, listView);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.list_padding_top);
        listView.setPadding(0, verticalPadding, 0, verticalPadding);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first and the arguments second, so an argument value overrides the
        // restored selector and id.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("enumeration")) {
                selector = (RecordSelector) savedInstanceState.getSerializable("enumeration");
            }
            // The id is read only in USER mode, and only after the selector has been resolved.
            if (selector == RecordSelector.USER && savedInstanceState.containsKey("id")) {
                userId = savedInstanceState.getInt("id");
            }
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("enumeration")) {
                selector = (RecordSelector) getArguments().getSerializable("enumeration");
            }
            if (selector == RecordSelector.USER && getArguments().containsKey("id")) {
                userId = getArguments().getInt("id");
            }
        }
        recordPager.setRecordSelector(selector);
        if (userId > 0) {
            recordPager.setUserId(userId);
        }
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<Record> createAdapter(List<Record> items) {
        SingleTypeAdapter<Record> adapter;
        // NOT_PAID uses the payment row layout, MY_REQUEST uses MarkRecordListAdapter, and every
        // other mode uses the plain record row.
        switch (selector) {
            case NOT_PAID: adapter = new UnpaidRecordsListAdapter(getActivity(), items); break;
            case MY_REQUEST: adapter = new MarkRecordListAdapter(getActivity(), items); break;
            default: adapter = new RecordsListAdapter(getActivity(), items); break;
        }
        return adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selector is saved; the user id is not written here.
        outState.putSerializable("enumeration", selector);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Record record = (Record) l.getItemAtPosition(position);

        // Default target is RecordActivity; own records, requests and unpaid records switch to
        // MarkRecordActivity, but a "published" record goes back to RecordActivity unless the mode
        // is NOT_PAID. For example, a published record opens RecordActivity in MY mode and
        // MarkRecordActivity in NOT_PAID mode.
        Class<?> clazz = RecordActivity.class;
        if (selector == RecordSelector.MY_REQUEST || selector == RecordSelector.MY || selector == RecordSelector.NOT_PAID) {
            clazz = MarkRecordActivity.class;
        }
        if ("published".equals(record.getPublishStatus()) && selector != RecordSelector.NOT_PAID) {
            clazz = RecordActivity.class;
        }
        
        Intent intent = new Intent(getActivity(), clazz);
        intent.putExtra("record", record);
        intent.putExtra("id", record.getId());
        intent.putExtra("enumeration", selector);
        // Request code 1 marks a request-list launch; onActivityResult refreshes the list only for
        // that code with RESULT_OK.
        startActivityForResult(intent, selector == RecordSelector.MY_REQUEST ? 1 : 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(RecordsListFragment.class.getName(), "onActivityResult: " + requestCode + ", resultCode: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                forceRefresh(); // обновим список
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<List<Record>> onCreateLoader(int id, Bundle args) {
        // The superclass loader is kept and wrapped so that its loading runs only while the
        // fragment is attached.
        final ThrowableLoader<List<Record>> parentLoader = (ThrowableLoader<List<Record>>) super.onCreateLoader(id, args);
        refreshInProgress(true);
        return new ThrowableLoader<List<Record>>(getActivity(), items) {

            @Override
            public List<Record> loadData() throws Exception {
                // When the fragment has no activity at load time, an empty list is returned
                // instead of calling the wrapped loader.
                return getActivity() != null ? parentLoader.loadData() : Collections.<Record> emptyList();
            }
        }; 
    }

    @Override
    public void onLoadFinished(Loader<List<Record>> loader, List<Record> items) {
        // Runs over the records in list order; a record gets a header when its non-empty type
        // differs from the previous header's type. For types rating, rating, publish, the first
        // and third records get headers. A type other than rating or publish gets no header text
        // but still starts a new group.
        if (selector == RecordSelector.MY_REQUEST) {
            for (Record record : items) {
                String requestType = record.getRequestType();
                if (StringUtils.isNotEmpty(requestType) && !requestType.equals(lastRequestType)) {
                    boolean isRatingRequest = requestType.equals("rating");
                    boolean publishRequest = requestType.equals("publish");
                    if (isRatingRequest) {
                        record.setHeader("Оцените разговор с собеседниками");
                    } else if (publishRequest) {
                        record.setHeader("Запрос на публикацию разговора");
                    }
                    lastRequestType = record.getRequestType();
                }
            }
        }
        // Headers are set on the items before the superclass hands them to the list.
        super.onLoadFinished(loader, items);
    }
}
