/*
 * Feedback form that holds a text field and a subject spinner. The button passes the typed text
 * and the spinner position to BaseFeedbackActivity.sendFeedback. The text field takes focus and
 * the soft keyboard is forced open as soon as the screen is created.
 */
package ru.prirelix.ui.help;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ru.prirelix.R;

public class FeedbackActivity extends BaseFeedbackActivity {

    private Spinner subjectSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above the layout call.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle("Обратная связь");
        setContentView(R.layout.feedback);
        refreshInProgress(false);


        subjectSpinner = (Spinner) findViewById(R.id.subject_spinner);


        Button button = (Button) findViewById(R.id.feedbackBtn);
        final EditText text = (EditText) findViewById(R.id.text);
        text.requestFocusFromTouch();
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away, without waiting for the user to tap the
        // field.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject id sent is the zero-based spinner position; for example, "Меня
                // заблокировали" is sent as 3, so reordering the list changes the ids sent for
                // every subject after the change.
                sendFeedback(text.getText().toString(), subjectSpinner.getSelectedItemPosition());
            }
        });

        setupSpinners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the subject list in a fixed order whose index doubles as the subject id sent with
     * feedback.
     */
    private void setupSpinners() {
        ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new String[]{"Вопрос по работе сервиса",
                        "Ошибка, опечатка или неисправность на сайте",
                        "Проблемы со связью во время разговора",
                        "Меня заблокировали",
                        "Предложение о сотрудничестве",
                        "Хочу предложить улучшение на сервисе",
                        "Мой вопрос не относится ни к одной из тем"});
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // устанавливаем для списка спинера адаптер
        subjectSpinner.setAdapter(subjectAdapter);
    }
}
