package ru.prirelix.ui.help;

import android.os.Bundle;
import android.view.Window;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * <p>
 * The activity that hosts the help fragment. A separate layout is used when the "value" extra is set
 * (help for users who are not authorized).
 */
public class HelpViewActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows below.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        int layoutId = R.layout.help_view;
        // getExtras() is null when the activity starts without extras; a true "value" picks the
        // not-authorized layout.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("value")) {
            layoutId = R.layout.help_view_not_auth;
        }

        setContentView(layoutId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshInProgress(false);

        // On recreation the fragment manager restores the help fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState != null) {
            return;
        }

        // Only layouts that contain help_container get the fragment.
        if (findViewById(R.id.help_container) != null) {
            HelpFragment ff = new HelpFragment();
            ff.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.help_container, ff).commit();
        }

    }

}
