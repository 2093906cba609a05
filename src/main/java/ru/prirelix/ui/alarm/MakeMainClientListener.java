/*
 * Dialog click handler that asks the fragment in its field to promote this device to main client.
 */
package ru.prirelix.ui.alarm;

import android.content.DialogInterface;

class MakeMainClientListener implements
        DialogInterface.OnClickListener {

    NotMainClientFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.makeMainClient();
    }

}
