/*
 * Shows the tutorial after the first alarm and records at once that it was shown, so it counts as
 * seen even if the user leaves without pressing a button. "More" opens the Plus offer and closes
 * this screen; "close" only closes it.
 */
package ru.prirelix.ui.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Shown once, after the first alarm is set: what happens next and what Plus adds.
 */
public class PlusTutorialActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plus_tutorial);
        getPreferences().setWasFirstAlarmSplashShown();

        findViewById(R.id.more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlusTutorialActivity.this, PlusSplashActivity.class));
                // Finishing here means going back from the offer does not return to the tutorial.
                finish();
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
