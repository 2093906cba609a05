/*
 * Drives a contextual action bar for multi-selection in a ListView. It inflates the cab_list menu,
 * shows the number of checked rows as the subtitle, and hands clicked actions to an ICabProcessor.
 * The listView and processor fields are package-private and must be set before the list enters
 * choice mode, or the callbacks throw a NullPointerException.
 */
package ru.prirelix.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import ru.prirelix.R;

final class CabMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    ListView listView;
    ICabProcessor processor;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    	// An unsupported item returns false and leaves the action mode open. A supported item is
    	// processed first, and then mode.finish() closes the bar.
    	if (!processor.isItemSupported(item.getItemId())) {
    		return false;
    	}
    	processor.processSelectedItems(item.getItemId());
        mode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.cab_list, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        final int checkedCount = listView.getCheckedItemCount();
        // For example, three checked rows show "3 selected", and zero clears the subtitle.
        switch (checkedCount) {
            case 0:
                mode.setSubtitle(null);
                break;
            default:
                mode.setSubtitle(checkedCount + " selected");
                break;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
