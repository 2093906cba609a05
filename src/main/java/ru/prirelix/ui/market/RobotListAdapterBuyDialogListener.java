/*
 * Handles a choice in the period dialog. It dismisses the dialog, then buys the robot through the
 * adapter's player, mapping index 0 to day, 1 to week and any other index to month.
 */
package ru.prirelix.ui.market;

import android.content.DialogInterface;

import ru.prirelix.api.market.Robot;

class RobotListAdapterBuyDialogListener implements DialogInterface.OnClickListener {
    Robot robot;
    RobotListAdapter adapter;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // The chosen item index selects the purchase period
        adapter.robotMediaPlayer.buyRobot(robot, i == 0 ? "day" : (i == 1 ? "week" : "month"));
    }
}
