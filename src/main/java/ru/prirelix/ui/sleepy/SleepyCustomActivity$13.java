package ru.prirelix.ui.sleepy;

import com.valvirix.zingaya.ZingayaAPI;

import ru.prirelix.enu.ZyngayaState;

/**
 * The UI moves to DISCONNECTING before the SDK connection is closed.
 */
class SleepyCustomActivity$13 implements Runnable {

    SleepyCustomActivity activity;

    @Override
    public void run() {
        this.activity.setState(ZyngayaState.DISCONNECTING);
        ZingayaAPI.instance().disconnect();
    }
}
