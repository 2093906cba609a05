/*
 * Closes the dialog it is attached to, whichever button was pressed.
 */
package ru.prirelix.ui.alarm;

import android.content.DialogInterface;

class DismissDialogListener implements
        DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
