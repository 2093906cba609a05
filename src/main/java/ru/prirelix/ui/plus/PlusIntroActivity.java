package ru.prirelix.ui.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.prirelix.APIActivity;
import ru.prirelix.R;

/**
 * Introduces Plus on the first start of a signed-in user. It is recorded as shown at once, so
 * "continue" (and any later start) goes on to the usual first screen.
 */
public class PlusIntroActivity extends APIActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plus_intro);
        getPreferences().setWasIntroSplashShown();

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PlusIntroActivity.this, getFirstActivity());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }
}
