/*
 * Closes a dialog on click and does nothing else; the period dialog uses it as its cancel button.
 */
package ru.prirelix.ui.market;

import android.content.DialogInterface;

class RobotListAdapterDismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
