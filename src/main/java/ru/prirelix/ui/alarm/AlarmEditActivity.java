package ru.prirelix.ui.alarm;

import android.os.Bundle;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Hosts the alarm editor. The extras become its arguments; without extras it creates a new alarm.
 * The editor sets the result and finishes this activity after saving.
 */
public class AlarmEditActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            AlarmEditFragment fragment = new AlarmEditFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
