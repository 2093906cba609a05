package ru.prirelix.ui.market;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Hosts the robot fragment with a transparent overlay action bar.
 */
public class RobotActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both features must be requested before setContentView. The overlay lets the content draw
        // beneath the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        ActionBar ab = getSupportActionBar();
        // Alpha 0 makes the bar fully transparent over the content.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.robot);
        setTitle(getString(R.string.tabAlarm));
        refreshInProgress(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A restored instance already has its fragment. This return also skips the analytics
        // event below.
        if (savedInstanceState != null) {
            return;
        }
        if (findViewById(R.id.fragment_container) != null) {

            // Create an instance of RobotFragment
            RobotFragment firstFragment = new RobotFragment();

            // In case this activity was started with special instructions from an Intent,
            // pass the Intent's extras to the fragment as arguments
            firstFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the 'fragment_container' FrameLayout
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, firstFragment).commit();
        }

        FlurryAgent.logEvent("Robot screen");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Whenever isTwoPane() is true, this activity closes itself on resume.
        if (isTwoPane())
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a push_type extra, Up launches the declared parent activity; otherwise it
                // just finishes and returns to the caller.
                if (getIntent().getExtras() != null
                        && getIntent().getExtras().getSerializable("push_type") != null)
                    startActivity(NavUtils.getParentActivityIntent(this));
                else
                    finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
