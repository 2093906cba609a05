package ru.prirelix.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Hosts the profile of the user in the "id" extra. Opened without one (side menu) it shows the
 * own profile and is a root screen with the side menu.
 */
public class ProfileActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_drawer);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A restored instance already has its fragment.
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        if (!args.containsKey("id") && getPreferences().getProfile() != null) {
            args.putInt("id", getPreferences().getProfile().getId());
        }
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected boolean isRootActivity() {
        return !getIntent().hasExtra("id");
    }

    /**
     * ProfileFragment starts the profile editor through this activity (request 100), so the
     * result is handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
