/*
 * List of help_menu entries. A click sends the position and title in a bundle to the host activity
 * through OnItemSelectedListener. In the two-pane layout the list uses single choice, so the
 * clicked row stays highlighted while its page shows beside it.
 */
package ru.prirelix.ui.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import ru.prirelix.R;
import ru.prirelix.ui.OnItemSelectedListener;

public class HelpListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private AQuery aq;
    private ListView listView;
    private OnItemSelectedListener callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnItemSelectedListener; any other host makes this cast
        // throw ClassCastException on attach.
        callback = (OnItemSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_item_list, null);
        aq = new AQuery(view);
        return view;
    }


    protected boolean isTwoPane() {
        // Reads the two_pane resource flag, which can differ by screen configuration.
        return getResources().getBoolean(R.bool.two_pane);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The loading indicator is hidden and the list shown at once, because the entries come
        // from a local resource array.
        aq.id(R.id.pb_loading).visibility(View.GONE);
        listView = aq.id(R.id.help_list).visibility(View.VISIBLE).getListView();

        if (isTwoPane())
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.help_menu));
        listView.setAdapter(arrayAdapter);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(getResources().getColor(R.color.like_white));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        // An out-of-range position falls back to the menu_help string as the title.
        args.putString("title", getTitle(position, getResources().getString(R.string.menu_help)));

        if (isTwoPane())
            listView.setItemChecked(position, true);

        callback.onItemSelected(args);
    }


    private String getTitle(int position, String defaultTitle) {
        String[] menuItems = getResources().getStringArray(R.array.help_menu);
        return ((position >= 0) && (position < menuItems.length)) ? menuItems[position] : defaultTitle;
    }
}
