package ru.prirelix.ui.sleepy;

import com.androidquery.AQuery;
import com.valvirix.zingaya.CallTerminatedException;
import com.valvirix.zingaya.NotConnectedToServerException;
import com.valvirix.zingaya.ZingayaAPI;

import ru.prirelix.R;
import ru.prirelix.enu.ZyngayaState;

/**
 * Sets CALLING first so the loader shows. It then syncs mute and speaker with the controls,
 * creates and starts the call, and attaches media. Either SDK exception returns the UI to
 * DISCONNECTING.
 */
class SleepyCustomActivity$9 implements Runnable {

    SleepyCustomActivity activity;

    @Override
    public void run() {
        this.activity.setState(ZyngayaState.CALLING);
        ZingayaAPI.instance().unmute();
        ZingayaAPI.instance().setSpeakerphoneState(((AQuery) this.activity.aq.id(R.id.speaker_button)).isChecked());

        try {
            this.activity.call = ZingayaAPI.instance().createCall(
                    this.activity.getResources().getString(R.string.zingaya_app_id), false);
            this.activity.applySipHeadersAndStart();
            this.activity.call.attachMedia();
            // Reached only if creating, starting and attaching succeeded. After an exception, the
            // call is not stored in the fragment.
            this.activity.saveCall(this.activity.call);
        } catch (NotConnectedToServerException e) {
            this.activity.setState(ZyngayaState.DISCONNECTING);
            ZingayaAPI.instance().disconnect();
        } catch (CallTerminatedException e1) {
            this.activity.setState(ZyngayaState.DISCONNECTING);
            ZingayaAPI.instance().disconnect();
        }
    }
}
