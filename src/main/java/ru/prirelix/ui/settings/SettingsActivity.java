/*
 * Sets the drawer layout and the settings title, turns on the up arrow, then reuses the
 * SettingsFragment already in the container or adds a new one, and turns on that fragment's
 * options menu.
 */
package ru.prirelix.ui.settings;

import android.os.Bundle;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Root screen with the side menu hosting the settings; its menu (phones) comes from the fragment.
 */
public class SettingsActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_drawer);
        setTitle(getString(R.string.menu_settings));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up before a new one is made.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // Runs on every create, for a restored fragment as well as a new one.
        fragment.setHasOptionsMenu(true);
    }

    @Override
    protected boolean isRootActivity() {
        // Always true, whatever the intent carries.
        return true;
    }
}
