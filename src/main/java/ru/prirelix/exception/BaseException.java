package ru.prirelix.exception;

/**
 * Base of the app's own exceptions. Unchecked, so callers may throw it without declaring it.
 */
public class BaseException extends RuntimeException {
    public BaseException(final String message) {
        super(message);
    }

    /**
     * The cause comes before the message, as in NetworkException.
     */
    public BaseException(final Throwable e, final String message) {
        super(message, e);
    }
}
