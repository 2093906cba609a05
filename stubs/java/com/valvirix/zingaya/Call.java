/*
 * Stand-in for the VoIP SDK's Call (com.valvirix.zingaya), which no registry serves: a handle on one call of the
 * native stand-in library (stubs/native/zingaya.c). It sends nothing anywhere; after the call has ended every
 * action throws CallTerminatedException.
 */
package com.valvirix.zingaya;

import java.util.Map;

public class Call {
	private final String callId;
	private final String token;
	/** Set by ZingayaAPI when the native side reports the call's end. */
	volatile boolean terminated = false;

	Call(String callId, String token) {
		this.callId = callId;
		this.token = token;
	}

	/**
	 * Starts the call; the headers go to the native side as SIP header lines ("Name: value\r\n").
	 */
	public void start(Map<String, String> headers) throws CallTerminatedException {
		final StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		if (terminated || !ZingayaAPI.instance().startCall(callId, lines.toString())) {
			throw new CallTerminatedException(callId);
		}
	}

	public void attachMedia() throws CallTerminatedException {
		if (terminated || !ZingayaAPI.instance().attachAudio(callId)) {
			throw new CallTerminatedException(callId);
		}
	}

	public void disconnect() throws CallTerminatedException {
		if (terminated || !ZingayaAPI.instance().disconnectCall(callId)) {
			throw new CallTerminatedException(callId);
		}
	}

	@Override
	public String toString() {
		return "Call " + callId + " (" + token + ")";
	}
}
