package ru.prirelix.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Hosts the profile editor, which finishes this activity with RESULT_OK once saved.
 */
public class ProfileEditActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);
        setTitle(getString(R.string.profile_edit_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new ProfileEditFragment()).commit();
        }
    }

    /**
     * The photo chooser starts the camera (100) and the gallery (200) on this activity; their
     * results go on to the editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 || requestCode == 200) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
