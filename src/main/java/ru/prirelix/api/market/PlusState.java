/*
 * Serializable snapshot of the plus subscription state. Gson fills it in PlusStateResponse from
 * the keys is_enabled, time_left, is_trial_available and is_trial.
 */
package ru.prirelix.api.market;

import java.io.Serializable;

public class PlusState implements Serializable {

    private boolean isEnabled;
    /**
     * Copied as the server sends it, with no unit conversion here. An absent time_left key leaves
     * 0.
     */
    private int timeLeft;
    private boolean isTrialAvailable;
    private boolean isTrial;

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Setter names drop the is prefix, but Gson reads and writes the fields directly, so the JSON
     * keys follow the field names, not these methods.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public boolean isTrialAvailable() {
        return isTrialAvailable;
    }

    public void setTrialAvailable(boolean trialAvailable) {
        isTrialAvailable = trialAvailable;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public void setTrial(boolean trial) {
        isTrial = trial;
    }

    @Override
    public String toString() {
        return "PlusState{" +
                "isEnabled=" + isEnabled +
                ", timeLeft=" + timeLeft +
                ", isTrialAvailable=" + isTrialAvailable +
                ", isTrial=" + isTrial +
                '}';
    }
}
