package ru.prirelix.ui.sleepy;

import ru.prirelix.enu.ZyngayaState;

/**
 * Resets the screen to IDLE. setState touches views, so this must run on the UI thread.
 */
class SleepyCustomActivity$10 implements Runnable {

    SleepyCustomActivity activity;

    @Override
    public void run() {
        this.activity.setState(ZyngayaState.IDLE);
    }
}
