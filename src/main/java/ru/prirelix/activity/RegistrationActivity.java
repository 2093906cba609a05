/*
 * Collects a new account's details in an editable profile list and registers it. Each row tap
 * opens a dialog chosen by row id; the dialogs write straight into the shared profile and tell the
 * adapter to redraw. The register button first runs validation, which fills validationErrors; if
 * any are found it shows them, otherwise it sends the profile. A successful registration marks the
 * API as logged in. If Utils.isPhoneAvailable holds, the take-off command runs before the screen
 * closes with RESULT_OK; otherwise the screen closes at once.
 */
package ru.prirelix.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.APIError;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.api.ErrorListener;
import ru.prirelix.api.ResponseListener;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.profile.RegisterCommand;
import ru.prirelix.api.profile.TakeOffCommand;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.api.response.TakeOffResponse;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.DialogWithItems;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;
import ru.prirelix.utils.AppHelper;
import ru.prirelix.utils.adapters.ProfileAdapter;

public class RegistrationActivity extends APIActivity {

    private PrirelixAPI mApi;
    private Profile profile;
    private ProfileAdapter mAdapter;
    private ListView mList;
    /**
     * One message per missing field, filled by validate and emptied by showValidationErrors after
     * display.
     */
    protected List<String> validationErrors = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = PrirelixAPI.getInstance(this);
        setContentView(R.layout.register);

        // A profile passed in the extras under "profile" is edited as is. Without one, a fresh
        // profile is built from the "login" extra, which is null when that extra is absent.
        profile = getIntent().getExtras() != null ? (Profile) getIntent().getExtras().get("profile") : null;
        if (profile == null) {
            profile = new Profile(getIntent().getStringExtra("login"));
        }

        mList = (ListView) findViewById(R.id.profile_list);
        mAdapter = new ProfileAdapter(this, profile, 1);

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id becomes the dialog id. Activity.showDialog calls onCreateDialog only
                // the first time for an id and reuses that dialog afterwards, so each dialog's
                // starting text is read from the profile once.
                showDialog((int) id);
            }
        });

        final Button button = (Button) findViewById(R.id.registerBtn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // validate returns true when at least one field is missing, so the true branch is
                // the error path.
                if (validate()) {
                    FlurryAgent.logEvent("Registration validate error");
                    showValidationErrors("Ошибка регистрации");
                } else {
                    callRegister();
                }
            }
        });
        FlurryAgent.logEvent("Registration started");
        setTitle("Регистрация");
    }

    /**
     * Checks six fields in order and records one message for each missing one; a sex value of -1
     * and a null birthdate count as unset. Example: a profile with only name and email filled
     * yields four messages and returns true.
     */
    private boolean validate() {
        validationErrors.clear();
        if (StringUtils.isEmpty(profile.getName())) {
            validationErrors.add("Укажите свое имя");
        }
        if (StringUtils.isEmpty(profile.getEmail())) {
            validationErrors.add("Укажите e-mail");
        }
        if (StringUtils.isEmpty(profile.getPhone())) {
            validationErrors.add("Укажите телефон");
        }
        if (StringUtils.isEmpty(profile.getPassword())) {
            validationErrors.add("Укажите пароль");
        }
        if (profile.getSex() == -1) {
            validationErrors.add("Укажите пол");
        }
        if (profile.getBirthdate() == (null)) {
            validationErrors.add("Укажите дату рождения");
        }
        return validationErrors.size() > 0;
    }

    /**
     * The progress dialog opened here stays up through the optional take-off step and is closed by
     * showToastAndFinish or by an error path.
     */
    private void callRegister() {
        createProgressDialog();
        RegisterCommand registerCommand = new RegisterCommand(this);
        registerCommand.setProfile(profile);

        registerCommand.setResponseListener(new ResponseListener<ProfileResponse>() {
            @Override
            public void receiveResponse(final ProfileResponse response) {
                RegistrationActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (response != null && response.isSuccess()) {
                            // Login state is set before take-off, so it holds even if take-off
                            // then fails.
                            mApi.setIsLoggedIn(true);
                            FlurryAgent.logEvent("Registration completed");
                            if (Utils.isPhoneAvailable(getApplicationContext())) {
                                takeoff();
                            } else {
                                showToastAndFinish();
                            }
                        } else {
                            removeProgressDialog();
                            Toast.makeText(RegistrationActivity.this, "Ошибка регистрации", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        registerCommand.setErrorListener(new ErrorListener() {
            @Override
            public boolean onErrors(List<APIError> errors) {
                RegistrationActivity.this.removeProgressDialog();
                String errorMessage = "Ошибка регистрации";
                // Shows the alert of the first API error when any are given, otherwise the generic
                // registration-failure text.
                if (errors != null && errors.size() > 0) {
                    errorMessage = errors.get(0).getAlert();
                }
                Toast toast = Toast.makeText(RegistrationActivity.this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
        });
        mLastCommand = registerCommand;
        registerCommand.run();
    }

    /**
     * Shared end of every successful path: closes the progress dialog, shows the completion toast
     * and returns RESULT_OK to the caller.
     */
    private void showToastAndFinish() {
        removeProgressDialog();
        Toast.makeText(RegistrationActivity.this, "Регистрация завершенна", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs after registration only where Utils.isPhoneAvailable holds. On success, its response is
     * handed to BannerService, and its module list decides whether BackgroundService.makeMain is
     * called.
     */
    private void takeoff() {
        TakeOffCommand takeOffCommand = new TakeOffCommand(this);
        takeOffCommand.setResponseListener(new ResponseListener<TakeOffResponse>() {
            @Override
            public void receiveResponse(final TakeOffResponse response) {
                RegistrationActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (response != null && response.isSuccess()) {

                            boolean disableMainClient = false;
                            // Any module entry equal to "disable_main_client" skips makeMain and
                            // finishes at once; an empty module list leaves the flag false.
                            for (String s : response.getModules()) {
                                if (s.equals("disable_main_client")) {
                                    disableMainClient = true;
                                }
                            }
                            BannerService bannerService = new BannerService(getApplicationContext());
                            bannerService.handleTakeOffResponse(response);

                            if (!disableMainClient) {
                                BackgroundService.makeMain((getApplicationContext()));
                                // The finish toast follows 5000 ms after makeMain, without
                                // blocking the UI thread.
                                mList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastAndFinish();
                                    }
                                }, 5000);
                                // Returning here stops the immediate showToastAndFinish below from
                                // also running.
                                return;
                            }


                            showToastAndFinish();
                        } else {
                            // A failed take-off leaves the user registered and logged in but keeps
                            // this screen open with an error toast.
                            removeProgressDialog();
                            Toast.makeText(RegistrationActivity.this, "Ошибка регистрации", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        takeOffCommand.setErrorListener(new ErrorListener() {
            @Override
            public boolean onErrors(List<APIError> errors) {
                RegistrationActivity.this.removeProgressDialog();
                String errorMessage = "Ошибка регистрации";
                if (errors != null && errors.size() > 0) {
                    errorMessage = errors.get(0).getAlert();
                }
                Toast toast = Toast.makeText(RegistrationActivity.this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
        });
        takeOffCommand.run();

    }

    /**
     * Builds the edit dialog for a profile row; ids 0 to 4 map to name, email, sex, birthdate and
     * password. Ids of 5 and up are shifted by one before the switch, so 5 becomes 6 and, like any
     * id outside 0 to 4, reaches the default case.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Resources res = getResources();
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.profileEdit))
                .setNegativeButton(res.getString(R.string.profileCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked cancel */
                    }
                });

        final EditText editText = (EditText) textEntryView.findViewById(R.id.value);
        if (id >= 5) {
            id++;
        }

        switch (id) {
            case 0:
                builder.setView(textEntryView);
                editText.setText(profile.getName());
                builder.setPositiveButton(res.getString(R.string.profileSave), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        profile.setName(editText.getText().toString());
                        mAdapter.dataChanged();
                    }
                });
                break;
            case 1:

                // The literal "Email" is treated as an unset value and shown as an empty field.
                if ((!profile.getEmail().equals("Email"))) {
                    editText.setText(profile.getEmail());
                } else {
                    editText.setText("");
                }


                builder.setPositiveButton(res.getString(R.string.profileSave), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String email = editText.getText().toString().replace(" ", "");
                        if (email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
                            profile.setEmail(email);
                            mAdapter.dataChanged();
                        } else {
                            AppHelper.showToast(RegistrationActivity.this, res.getString(R.string.wrong_email));
                        }
                    }
                }).setView(textEntryView);
                break;
            case 2:
                // The index of the picked row in the sex array is stored as the sex value, so the
                // array order defines the codes.
                builder.setItems(R.array.sex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        profile.setSex(i);
                        mAdapter.dataChanged();
                    }
                });
                break;
            case 3:
                Date date;
                // Without a stored birthdate, the picker starts from getDefaultDate.
                if (profile.getBirthdate() != null) {
                    date = profile.getBirthdate();
                } else {
                    date = getDefaultDate();
                }
                // Changes the profile's Date in place, creating and attaching one when it is
                // absent.
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Date date = profile.getBirthdate();
                        if (date == null) {
                            date = new Date();
                            profile.setBirthdate(date);
                        }

                        // The day is set to 1 first so changing year and month cannot roll over.
                        // For example, a date on 31 January moved straight to month index 1 would
                        // overflow into March before the picked day is applied.
                        date.setDate(1);
                        date.setYear(year - 1900);
                        date.setMonth(monthOfYear);
                        date.setDate(dayOfMonth);
                        mAdapter.dataChanged();
                    }
                };

                DatePickerDialog dialog;
                try {
                    int year = date.getYear() + 1900;
                    // A year before 1970 is replaced by 1992, keeping the month and day.
                    if (year < 1970) {
                        year = 1992;
                    }
                    dialog = new DatePickerDialog(this, onDateSetListener, year, date.getMonth(), date.getDate());
                } catch (IllegalArgumentException iae) {
                    // If the picker rejects the values, it opens at 1992 with month index 1, which
                    // is February since months are zero-based, and day 1.
                    dialog = new DatePickerDialog(this, onDateSetListener, 1992, 1, 1);
                }
                dialog.setTitle(R.string.profile_birthdate);
                // The dialog itself is the positive-button listener; DatePickerDialog handles that
                // button by passing the picked date to onDateSetListener.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.profileSave), dialog);
                return dialog;
            case 4:
                // The password is read from its own inflated layout, which becomes the dialog
                // view, not from editText.
                View view = View.inflate(this, R.layout.alert_dialog_password, null);
                final EditText password = (EditText) view.findViewById(R.id.value);

                editText.setText("");
                editText.setTransformationMethod(new PasswordTransformationMethod());

                builder.setPositiveButton(res.getString(R.string.profileSave), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        profile.setPassword(password.getText().toString());
                        mAdapter.dataChanged();
                    }
                }).setView(view);
                break;
            default:
                return super.onCreateDialog(id);

        }
        return builder.create();
    }

    /**
     * The same day and month twenty years before the current date.
     */
    private Date getDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -20);
        return calendar.getTime();
    }

    /**
     * Logs one analytics event per message, shows the messages in a list dialog and then empties
     * the list. An IllegalStateException while showing the dialog is logged, and the list is then
     * left as it was.
     */
    protected void showValidationErrors(String title) {
        try {
            for (String error : validationErrors) {
                FlurryAgent.logEvent("Registration validation error: " + error);
            }
            DialogWithItems dialog = new DialogWithItems(validationErrors);
            dialog.setTitle(title);
            dialog.show(this.getSupportFragmentManager(), "DIALOG_WITH_ITEMS");
            validationErrors.clear();
        } catch (IllegalStateException ex) {
            LogUtils.e(RegistrationActivity.class.getName(), ex);
        }
    }
}
