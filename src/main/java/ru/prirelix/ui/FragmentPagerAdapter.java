/*
 * Pager adapter base that remembers which page fragment is currently primary and exposes it
 * through FragmentProvider, rebuilding the activity's options menu whenever that fragment changes.
 * Subclasses supply the pages.
 */
package ru.prirelix.ui;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends FragmentStatePagerAdapter
        implements FragmentProvider {

    private final ActionBarActivity activity;

    private Fragment selected;

    public FragmentPagerAdapter(final ActionBarActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    public FragmentPagerAdapter(final ActionBarActivity activity, final FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getSelected() {
        return selected;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        final boolean changed;
        // Only a real change invalidates the menu: moving from page 0 to page 1 passes a new
        // fragment and triggers it, repeated calls with the same fragment do not, and a non-null
        // non-fragment object clears the selection and counts as a change.
        if (object instanceof Fragment) {
            changed = object != selected;
            selected = (Fragment) object;
        } else {
            changed = object != null;
            selected = null;
        }
        if (changed) {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }
}
