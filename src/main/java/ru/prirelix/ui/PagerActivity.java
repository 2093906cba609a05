package ru.prirelix.ui;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import ru.prirelix.APIActivity;

/**
 * Activity with a pager of fragments. The options menu belongs to the page in front: its fragment
 * builds the menu and handles the items first, and a page change rebuilds the menu.
 */
public abstract class PagerActivity extends APIActivity implements
        android.support.v4.view.ViewPager.OnPageChangeListener {

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        final Fragment fragment = getSelectedFragment();
        if (fragment != null) {
            fragment.onCreateOptionsMenu(optionsMenu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Fragment fragment = getSelectedFragment();
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Fragment getSelectedFragment() {
        final FragmentProvider provider = getProvider();
        return provider != null ? provider.getSelected() : null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The pager's adapter, which knows the fragment in front.
     */
    protected abstract FragmentProvider getProvider();
}
