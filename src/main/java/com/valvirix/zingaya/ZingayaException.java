/*
 * A checked exception that carries only a message string.
 */
package com.valvirix.zingaya;

public class ZingayaException extends Exception {
	private static final long serialVersionUID = -7901058871387575971L;

	public ZingayaException(String message) {
		super(message);
	}
}
