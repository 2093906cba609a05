/*
 * Exposes the fragment currently selected, as FragmentPagerAdapter tracks it.
 */
package ru.prirelix.ui;

import android.support.v4.app.Fragment;

public interface FragmentProvider {

    Fragment getSelected();
}
