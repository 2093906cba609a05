/*
 * Stand-in for the VoIP SDK's NotConnectedToServerException (com.valvirix.zingaya), which no registry serves:
 * thrown when a call is created without a connection. Sends nothing anywhere.
 */
package com.valvirix.zingaya;

public class NotConnectedToServerException extends ZingayaException {
	private static final long serialVersionUID = 1L;

	public NotConnectedToServerException() {
		super("Not connected to the server");
	}
}
