/*
 * Plain SimpleAdapter binding, with one change in getView: when a title resource is set, it
 * overwrites android.R.id.text1. Drop-down rows come from getDropDownView, which is not
 * overridden, so they keep their entry text.
 */
package ru.prirelix.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the action bar's list navigation: the bar itself shows the screen title, the
 * drop-down shows the entries.
 */
public class ActionBarAdapter extends SimpleAdapter {

    /**
     * Zero means unset; getView then leaves the bound entry text.
     */
    private int titleResId;

    public ActionBarAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final TextView title = (TextView) view.findViewById(android.R.id.text1);
        // A layout without text1, or an unset title, leaves the view exactly as SimpleAdapter
        // bound it.
        if (title != null && titleResId != 0) {
            title.setText(titleResId);
        }
        return view;
    }
}
