/*
 * Exception for network failures whose two constructors hand a message, and optionally a cause, on
 * to BaseException.
 */
package ru.prirelix.exception;

public class NetworkException extends BaseException {
    public NetworkException(final String message) {
        super(message);
    }

    public NetworkException(final Throwable e, final String message) {
        super(e, message);
    }
}
