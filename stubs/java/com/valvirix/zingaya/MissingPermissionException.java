/*
 * Stand-in for the VoIP SDK's MissingPermissionException (com.valvirix.zingaya), which no registry serves:
 * names the Android permission the app lacks. Sends nothing anywhere.
 */
package com.valvirix.zingaya;

public class MissingPermissionException extends ZingayaException {
	private static final long serialVersionUID = 1L;

	public MissingPermissionException(String permission) {
		super("Missing permission: " + permission);
	}
}
