package ru.prirelix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.prirelix.R;

/**
 * Dialog that lists messages (e.g. validation errors) under a title, with an OK button. The
 * messages are copied, so the caller may clear its list after show().
 */
public class DialogWithItems extends DialogFragment {

    public DialogWithItems() {
    }

    public DialogWithItems(List<String> items) {
        Bundle args = new Bundle();
        args.putStringArrayList("items", new ArrayList<String>(items));
        setArguments(args);
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> items = getArguments().getStringArrayList("items");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(items.toArray(new CharSequence[items.size()]), null)
                .setPositiveButton(R.string.okButton, null)
                .create();
    }
}
