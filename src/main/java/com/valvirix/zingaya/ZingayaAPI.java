/*
 * Wraps a native calling library behind a lazily created singleton. The constructor starts the
 * media engine and the native side. connect() and createCall() send requests down to the native
 * code, and the private on* methods are upcalls that the native code invokes to report connection
 * and call events. Created calls are kept in a map by their native id, so upcalls can pass the
 * matching Call to the registered ZingayaAPICallback. setAndroidContext() supplies the
 * AudioManager that speakerphone control needs. The map and the speakerphone fields are guarded by
 * separate locks: the map itself and this object.
 */
package com.valvirix.zingaya;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

import java.util.HashMap;

public class ZingayaAPI {
	/**
	 * The single shared instance, created by the first instance() call; nothing here ever resets
	 * it.
	 */
	private static ZingayaAPI inst = null;
	private Context androidContext;
	private SurfaceView videoView = null;
	private Bitmap videoBitmap = null;
	ZingayaAPICallback callback = null;
	ZingayaVoicemailCallback voicemailCallback = null;
	/**
	 * Live calls keyed by the id that nativeCreateCall() returns; every access synchronizes on the
	 * map, because upcalls arrive on the native library's thread.
	 */
	HashMap<String, Call> calls = new HashMap<String, Call>();
	private AudioManager audioManager = null;
	/**
	 * True from a successful connection until restoreSpeakerphoneState(); while it is false,
	 * setSpeakerphoneState(true) is refused, but false is still applied.
	 */
	private boolean isSpeakerphoneStateEditable = false;
	/**
	 * Speakerphone state before the call was set up.
	 */
	private boolean speakerphoneStateOnConnect = false;
	/**
	 * Speakerphone state requested through setSpeakerphoneState().
	 */
	private boolean speakerphoneStateOnDemand = false;

	static {
		// A load failure is only logged, so the class still initialises, and the later calls to
		// its native methods throw UnsatisfiedLinkError instead.
		try {
			System.loadLibrary("zingaya");
		} catch(Throwable t) {
			Log.e("Zingaya", t.getMessage() + " " + t.toString());
		}
	}
	native void nativeInit();
	native void nativeConnectUsingBalancer(String url);
	native void nativeDisconnect();
	native String nativeCreateCall(String token, boolean video);

	native boolean startCall(String token, String number);
	native boolean attachAudio(String callId);
	native boolean disconnectCall(String callId);

	public static ZingayaAPI instance() {
		if (inst == null) {
			inst = new ZingayaAPI();
		}
		return inst;
	}

	private ZingayaAPI() {
		// The media engine singleton is created before nativeInit(), so it already exists when the
		// native side starts.
		AndroidMediaEngine.instance();
		nativeInit();
	}

	public void setCallback(ZingayaAPICallback cb) {
		this.callback = cb;
	}

	/**
	 * Checks the three permissions in order and throws for the first one the package lacks, before
	 * the context or the AudioManager is touched. On success it stores the context and also hands
	 * the AudioManager to the media engine.
	 */
	public void setAndroidContext(Context context) throws MissingPermissionException {
		synchronized (this) {
			if (context.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
				throw new MissingPermissionException(Manifest.permission.RECORD_AUDIO);
			}
			if (context.getPackageManager().checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
				throw new MissingPermissionException(Manifest.permission.MODIFY_AUDIO_SETTINGS);
			}
			if (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
				throw new MissingPermissionException(Manifest.permission.INTERNET);
			}

			this.androidContext = context;
			if (this.androidContext != null) {
				try {
					audioManager = (AudioManager) this.androidContext.getSystemService(Context.AUDIO_SERVICE);
					AndroidMediaEngine.instance().setAudioManager(audioManager);
				} catch (Exception ex) {
					audioManager = null;
					Log.e("Zingaya", "setAndroidContext(): unable to get AudioManager, " + ex.getMessage(), ex);
				}
			} else {
				audioManager = null;
			}
		}
	}
	
	public void connect() {
		nativeConnectUsingBalancer("balancer.zingaya.com");
	}

	public void disconnect() {
		nativeDisconnect();
	}
	
	/**
	 * A null id from the native side means there is no server session, so it is reported as
	 * NotConnectedToServerException and nothing is put in the map.
	 */
	public Call createCall(String token, boolean videoCall) throws NotConnectedToServerException {
		String callId = nativeCreateCall(token, videoCall);
		if (callId == null) {
			throw new NotConnectedToServerException();
		}

		Call c = new Call(callId, token);
		synchronized (calls) {
			calls.put(callId, c);
		}
		return c;
	}

	public void mute() {
		AndroidMediaEngine.instance().mute();
	}

	public void unmute() {
		AndroidMediaEngine.instance().unmute();
	}

	/**
	 * Turns the speaker off only when it was turned on by request and was off at connection time.
	 * For example, connecting with the speaker off, then setSpeakerphoneState(true), then
	 * restoring turns it off; connecting with it already on leaves it on. Either way it clears the
	 * request and blocks turning the speaker on until the next connection.
	 */
	public void restoreSpeakerphoneState() {
		synchronized (this) {
			if (speakerphoneStateOnDemand && !speakerphoneStateOnConnect && audioManager != null) {
				// restore pre-call state of speakerphone
				try {
					audioManager.setSpeakerphoneOn(false);
				} catch (Exception exception) {
					Log.e("Zingaya", "restoreSpeakerphoneState(): unable to turn off the speakerphone, " + exception.getMessage(), exception);
				}
			}
			speakerphoneStateOnDemand = false;
			isSpeakerphoneStateEditable = false;
		}
	}
	
	/**
	 * Returns true only when the AudioManager afterwards reports the requested state. The request
	 * is recorded before it is applied, so restoreSpeakerphoneState() acts on it even if applying
	 * it failed.
	 */
	public boolean setSpeakerphoneState(boolean state) {
		synchronized (this) {
			boolean result = false;
			if (audioManager == null) {
				Log.e("Zingaya", "setSpeakerphoneState(): audioManager is null");
			} else {
				if (state && !isSpeakerphoneStateEditable) {
					Log.w("Zingaya", "setSpeakerphoneState(true): forbidden in the current moment - no active call.");
				} else {
					// we should save this state as on demand (on/off).
					// this is required for restore the speakerphone state after the call over.
					speakerphoneStateOnDemand = state;
					try {
						audioManager.setSpeakerphoneOn(state);
						if (audioManager.isSpeakerphoneOn() != state) {
							Log.e("Zingaya", "setSpeakerphoneState(): unable to change the speakerphone state to (" + state + ")");
						} else {
							Log.d("Zingaya", "speakerphone state was set to (" + state + ")");
							result = true;
						}
					} catch (Exception exception) {
						// API exception
						Log.e("Zingaya", "setSpeakerphoneState(): unable to set the new speakerphone state (" + state + "), " + exception.getMessage(), exception);
					}
				}
			}
			return result;
		} // sync
	}

	// Upcalls from the native library (on its own thread): they forward its events to the callback.
	private void onConnectionSuccessful() {
		synchronized (this) {
			// Records the speaker state from before the call, so that restoreSpeakerphoneState()
			// leaves a speaker that was already on as it was.
			speakerphoneStateOnConnect = audioManager != null && audioManager.isSpeakerphoneOn();
			isSpeakerphoneStateEditable = true;
		}
		// The callback runs outside the lock, so a handler can call the synchronized methods
		// without deadlocking.
		if (callback != null) callback.onConnectionSuccessful();
	}

	private void onConnectionFailed(String reason) {
		if (callback != null) callback.onConnectionFailed(reason);
	}

	private void onConnectionClosed() {
		if (callback != null) callback.onConnectionClosed();
	}

	private void onCallConnected(String callId) {
		Call c;
		synchronized (calls) {
			// This is null for an unknown id, and the callback receives it as it is.
			c = calls.get(callId);
		}
		if (callback != null) callback.onCallConnected(c);
	}

	private void onCallDisconnected(String callId) {
		Call c = endCall(callId);
		if (callback != null) callback.onCallDisconnected(c);
	}

	private void onCallFailed(String callId, int code, String reason) {
		Call c = endCall(callId);
		if (callback != null) callback.onCallFailed(c, code, reason);
	}

	/**
	 * Removes the call and flags it as terminated. It returns null for an unknown or already ended
	 * id, so a second end event passes a null Call to the callback.
	 */
	private Call endCall(String callId) {
		synchronized (calls) {
			Call c = calls.remove(callId);
			if (c != null) c.terminated = true;
			return c;
		}
	}
}
