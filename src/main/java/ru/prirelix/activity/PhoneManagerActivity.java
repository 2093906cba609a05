/*
 * Manages the signed-in user's phone numbers: it loads them into a list, adds a number, confirms
 * it with a code, makes one primary or deletes one. Each server action is a command object wired
 * to listeners in this class. Each success path ends by rerunning the shared read command, whose
 * listener rebuilds the adapter and closes the progress dialog. The field addedPhone carries a
 * newly created number through the create and reread round trips, so the confirm dialog opens as
 * soon as the list refreshes. A progress dialog opens before each command runs and is closed by
 * the read listener or the shared error listener.
 */
package ru.prirelix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.List;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.APIError;
import ru.prirelix.api.ErrorListener;
import ru.prirelix.api.ResponseListener;
import ru.prirelix.api.domain.Phone;
import ru.prirelix.api.phone.PhoneConfirmCommand;
import ru.prirelix.api.phone.PhoneCreateCommand;
import ru.prirelix.api.phone.PhoneDeleteCommand;
import ru.prirelix.api.phone.PhoneMakePrimaryCommand;
import ru.prirelix.api.phone.PhoneReadCommand;
import ru.prirelix.api.response.PhoneResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.utils.adapters.PhonesAdapter;

public class PhoneManagerActivity extends APIActivity {

    private ListView mList;
    private PhonesAdapter mAdapter;
    private PhoneReadCommand readCommand;
    /**
     * Number typed in the add dialog, without its leading "+", kept until the reread that follows
     * creation finishes; null means no confirmation is pending. The read listener clears it once
     * used, and the create and error paths clear it on failure.
     */
    public String addedPhone;
    /**
     * Rebuilds the adapter from each read response; runOnUiThread moves the work onto the UI
     * thread, where views may be touched.
     */
    private ResponseListener<PhoneResponse> mReadListener = new ResponseListener<PhoneResponse>() {
        @Override
        public void receiveResponse(final PhoneResponse response) {

            PhoneManagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        mAdapter = new PhonesAdapter(PhoneManagerActivity.this, response.getPhones());
                        mList.setAdapter(mAdapter);
                        // Tapping a row opens the same context menu as a long press, so every row
                        // action is one tap away.
                        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (view != null && PhoneManagerActivity.this != null) {
                                    PhoneManagerActivity.this.openContextMenu(view);
                                }
                            }
                        });
                    }
                    // Runs even when the response is null, so a failed read still closes the
                    // progress dialog.
                    removeProgressDialog();
                    // After a successful create, for example "+79001234567" entered, addedPhone
                    // holds "79001234567", and the confirm dialog opens for it once the list shows
                    // the new number. Clearing it stops the next reread from asking again.
                    if (addedPhone != null) {
                        doConfirm(addedPhone);
                        addedPhone = null;
                    }
                }
            });
        }
    };
    /**
     * A successful confirmation triggers a reread so the row's confirmed state updates; the read
     * listener then closes the progress dialog.
     */
    private ResponseListener<PhoneResponse> mConfirmListener = new ResponseListener<PhoneResponse>() {
        @Override
        public void receiveResponse(PhoneResponse response) {
            if (response != null) {
                readCommand.run();
            }
        }
    };

    /**
     * Shared by every command here. It drops any pending confirmation so a later reread will not
     * open the confirm dialog, shows a generic toast and closes the progress dialog.
     */
    private ErrorListener mCommandError = new ErrorListener() {
        @Override
        public boolean onErrors(List<APIError> errors) {
            addedPhone = null;
            Toast toast = Toast.makeText(PhoneManagerActivity.this, "Command failed", Toast.LENGTH_LONG);
            toast.show();
            PhoneManagerActivity.this.removeProgressDialog();
            return true;
        }
    };
    /**
     * Only a response whose code is exactly "ok" counts as created and leads to the reread, and
     * from there to the confirm dialog. Anything else drops the pending number and closes the
     * progress dialog without rereading.
     */
    private ResponseListener<PhoneResponse> mCreateListener = new ResponseListener<PhoneResponse>() {
        @Override
        public void receiveResponse(PhoneResponse response) {
            if (response != null && response.getCode().equals("ok")) {
                readCommand.run();
            } else {
                addedPhone = null;
                PhoneManagerActivity.this.removeProgressDialog();
            }

        }
    };
    /**
     * Rereads the list after make-primary or delete whatever the response holds, null included.
     */
    private ResponseListener<Response> mRereadListener = new ResponseListener<Response>() {
        @Override
        public void receiveResponse(Response response) {
            readCommand.run();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_manager);
        mList = (ListView) findViewById(R.id.phone_list);
        registerForContextMenu(mList);
        // Built once and reused by every listener that refreshes the list, so it must exist before
        // any other command can finish.
        readCommand = new PhoneReadCommand(this);
        readCommand.setResponseListener(mReadListener);
        readCommand.setErrorListener(mCommandError);
        createProgressDialog();
        readCommand.run();
        FlurryAgent.logEvent("PhoneManager");
        setTitle("Мои телефоны");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Shows the add dialog prefilled with "+". The length filter of 16 counts that "+", which
     * leaves room for 15 digits.
     */
    public void onAddClick(View view) {

        final Resources res = getResources();
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.value);
        editText.setText("+");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        new AlertDialog.Builder(PhoneManagerActivity.this)
                .setTitle(res.getString(R.string.add_phone))
                .setNegativeButton(res.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel */
                    }
                })
                .setPositiveButton(res.getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String ph = editText.getText().toString();
                        // Strips one leading "+", so "+7900..." is sent as "7900..."; a number
                        // typed without "+" is sent unchanged.
                        if (ph.startsWith("+")) {
                            ph = ph.substring(1);
                        }
                        // Stored before the command runs so the reread triggered by
                        // mCreateListener can open the confirm dialog for this number.
                        addedPhone = ph;
                        PhoneCreateCommand createCommand = new PhoneCreateCommand(PhoneManagerActivity.this);

                        createCommand.setPhone(ph);
                        createCommand.setResponseListener(mCreateListener);
                        createCommand.setErrorListener(mCommandError);
                        createProgressDialog();
                        createCommand.run();

                    }
                })
                .setView(textEntryView)
                .show();
        // Puts the cursor after the prefilled "+" so typed digits follow it.
        editText.setSelection(1);
        editText.requestFocus();

    }

    /**
     * Builds the menu from the tapped row's Phone, read from the row view's tag, so adapter rows
     * must carry their Phone as tag. Primary phones get no items. Others get delete (id 1, order
     * 100) plus either make primary (id 2) when confirmed or confirm (id 3) when not; order 1
     * places that item above delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.phone_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Phone phone = (Phone) info.targetView.getTag();
            if (!phone.getIsPrimary()) {
                menu.add(0, 1, 100, R.string.delete_phone);
                if (phone.getIsConfirmed()) {
                    menu.add(0, 2, 1, R.string.make_primary_phone);
                } else {
                    menu.add(0, 3, 1, R.string.confirm_phone);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same tag lookup as when the menu was built. Ids 1, 2 and 3 map to delete, make
        // primary and confirm; any other id does nothing but is still reported as handled.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View view = info.targetView;
        Phone phone = (Phone) view.getTag();
        switch (item.getItemId()) {
            case 1:
                doDeletePhone(phone.getId());
                break;
            case 2:
                doMakePrimary(phone.getId());
                break;
            case 3:
                // Confirm takes the phone number itself, while delete and make primary take the
                // phone id.
                doConfirm(phone.getPhone());
                break;
        }
        return true;
    }

    /**
     * Asks for a confirmation code of up to four digits for the given number. An empty code closes
     * the dialog without sending anything; a sent code leads to a reread through mConfirmListener.
     */
    void doConfirm(final String phone) {
        final Resources res = getResources();
        LayoutInflater factory = LayoutInflater.from(PhoneManagerActivity.this);
        View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.value);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        new AlertDialog.Builder(PhoneManagerActivity.this)

                .setTitle(res.getString(R.string.confirm_phone_title))
                .setNegativeButton(res.getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel */
                    }
                })
                .setPositiveButton(res.getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String code = editText.getText().toString();
                        if (code.length() > 0) {
                            PhoneConfirmCommand confirmCommand = new PhoneConfirmCommand(PhoneManagerActivity.this);

                            confirmCommand.setPhone(phone);
                            confirmCommand.setCode(code);
                            confirmCommand.setResponseListener(mConfirmListener);
                            confirmCommand.setErrorListener(mCommandError);
                            createProgressDialog();
                            confirmCommand.run();
                        }
                    }
                })
                .setView(textEntryView)
                .show();
        editText.requestFocus();

    }

    /**
     * Reuses mRereadListener because both commands only need the list reread afterwards.
     */
    private void doMakePrimary(int id) {
        PhoneMakePrimaryCommand phoneMakePrimaryCommand = new PhoneMakePrimaryCommand(this);
        phoneMakePrimaryCommand.setId(id);
        phoneMakePrimaryCommand.setResponseListener(mRereadListener);
        phoneMakePrimaryCommand.setErrorListener(mCommandError);
        createProgressDialog();
        phoneMakePrimaryCommand.run();
    }

    /**
     * Asks before deleting; only "yes" sends the command, and its success rereads the list through
     * mRereadListener.
     */
    private void doDeletePhone(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.phone_delete_question);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PhoneDeleteCommand phoneDeleteCommand = new PhoneDeleteCommand(PhoneManagerActivity.this);
                phoneDeleteCommand.setId(id);
                phoneDeleteCommand.setResponseListener(mRereadListener);
                phoneDeleteCommand.setErrorListener(mCommandError);
                createProgressDialog();
                phoneDeleteCommand.run();

            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.create().show();
    }
}
