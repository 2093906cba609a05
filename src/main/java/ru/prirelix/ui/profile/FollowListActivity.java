/*
 * Titles itself from the "title" extra, turns on the up arrow, and on a fresh start adds a
 * FollowListFragment that receives every intent extra as its arguments.
 */
package ru.prirelix.ui.profile;

import android.os.Bundle;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Hosts the full follow list; the extras (id, type, title) come from the profile's "show all".
 */
public class FollowListActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);
        setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager brings the fragment back itself, so adding another
        // would stack two lists.
        if (savedInstanceState == null) {
            FollowListFragment fragment = new FollowListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
