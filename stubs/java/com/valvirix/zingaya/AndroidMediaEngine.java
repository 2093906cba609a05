/*
 * Stand-in for the VoIP SDK's AndroidMediaEngine (com.valvirix.zingaya), which no registry serves: the audio half
 * of the engine. Muting switches the device microphone off through the AudioManager. Sends nothing anywhere.
 */
package com.valvirix.zingaya;

import android.media.AudioManager;
import android.util.Log;

public class AndroidMediaEngine {
	private static AndroidMediaEngine inst = null;
	private AudioManager audioManager = null;

	public static synchronized AndroidMediaEngine instance() {
		if (inst == null) {
			inst = new AndroidMediaEngine();
		}
		return inst;
	}

	private AndroidMediaEngine() {
	}

	public synchronized void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public synchronized void mute() {
		setMicrophoneMute(true);
	}

	public synchronized void unmute() {
		setMicrophoneMute(false);
	}

	private void setMicrophoneMute(boolean mute) {
		if (audioManager == null) {
			Log.e("Zingaya", "AndroidMediaEngine: audioManager is null, microphone mute (" + mute + ") not applied");
		} else {
			audioManager.setMicrophoneMute(mute);
		}
	}
}
