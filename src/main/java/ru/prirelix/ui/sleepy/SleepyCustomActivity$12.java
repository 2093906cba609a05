package ru.prirelix.ui.sleepy;

import ru.prirelix.enu.ZyngayaState;

/**
 * Switches to SPEAKING, which sets callStartTime and starts the visible timer.
 */
class SleepyCustomActivity$12 implements Runnable {

    SleepyCustomActivity activity;

    @Override
    public void run() {
        this.activity.setState(ZyngayaState.SPEAKING);
    }
}
