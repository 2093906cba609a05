/*
 * Supplies a fixed three-page pager whose titles for the news, users and check-ins pages are read
 * from the Resources passed in at construction.
 */
package ru.prirelix.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.prirelix.R;

public class BootstrapPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final Resources resources;

    public BootstrapPagerAdapter(Resources resources, FragmentManager fm) {
        super(fm);
        this.resources = resources;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        new Bundle();
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 2 map to the three page titles; any other position matches no case and
        // returns null.
        String title = null;
        switch (position) {
            case 0:
                title = resources.getString(R.string.page_news);
                break;
            case 1:
                title = resources.getString(R.string.page_users);
                break;
            case 2:
                title = resources.getString(R.string.page_checkins);
                break;
        }
        return title;
    }
}
