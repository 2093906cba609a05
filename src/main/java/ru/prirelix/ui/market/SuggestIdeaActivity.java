/*
 * Shows a text box and a button for suggesting a robot idea. Pressing the button passes the typed
 * text to the inherited sendFeedback along with the number 7. The screen also sets its title, up
 * navigation and progress indicator, and logs an analytics event when it is created.
 */
package ru.prirelix.ui.market;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import ru.prirelix.R;
import ru.prirelix.ui.help.BaseFeedbackActivity;

public class SuggestIdeaActivity extends BaseFeedbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle("Предложить свой вариант");
        setContentView(R.layout.robot_feedback);
        Button feedbackBtn = (Button) findViewById(R.id.feedbackBtn);
        // Final so the click listener can read the text as it is at the moment of the press.
        final EditText text = (EditText) findViewById(R.id.text);
        text.requestFocusFromTouch();
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback(text.getText().toString(), 7);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshInProgress(false);

        FlurryAgent.logEvent("Suggest robot idea page");
    }
}
