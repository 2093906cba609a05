/*
 * Stand-in for the VoIP SDK's CallTerminatedException (com.valvirix.zingaya), which no registry serves:
 * thrown when a call that has already ended is used. Sends nothing anywhere.
 */
package com.valvirix.zingaya;

public class CallTerminatedException extends ZingayaException {
	private static final long serialVersionUID = 1L;

	public CallTerminatedException(String callId) {
		super("Call " + callId + " is terminated");
	}
}
