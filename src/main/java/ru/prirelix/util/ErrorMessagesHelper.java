/*
 * Maps an exception to a string resource id for an error message, judged by the exception's type
 * and the cause it wraps. A timeout cause and an unknown host cause each get their own message. An
 * HttpRequestException or NetworkException with no cause gets the generic communication error, and
 * every other case keeps the caller's default.
 */
package ru.prirelix.util;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ru.prirelix.R;
import ru.prirelix.exception.NetworkException;

public class ErrorMessagesHelper {

    public static int getErrorMessageResId(Exception e, int defaultResId) {
        int errorMessageResId = defaultResId;
        // An HttpRequestException with any other cause falls through to the check below and ends
        // up returning defaultResId.
        if (e instanceof HttpRequest.HttpRequestException) {
            final Throwable cause = e.getCause();

            if (cause == null) {
                return R.string.communication_error;
            }

            if (cause instanceof SocketTimeoutException) {
                errorMessageResId = R.string.timeout_error;
                return errorMessageResId;
            }

            if (cause instanceof UnknownHostException) {
                errorMessageResId = R.string.unknown_host_error;
                return errorMessageResId;
            }
        }

        // Same cause mapping as above, but it sets the id and returns at the end instead of
        // returning early. Any other cause keeps defaultResId.
        if (e instanceof NetworkException) {
            final Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof SocketTimeoutException) {
                    errorMessageResId = R.string.timeout_error;
                } else if (cause instanceof UnknownHostException) {
                    errorMessageResId = R.string.unknown_host_error;
                }
            } else {
                errorMessageResId = R.string.communication_error;
            }
        }
        return errorMessageResId;
    }
}
