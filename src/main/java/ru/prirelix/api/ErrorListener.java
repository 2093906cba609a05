/*
 * Called by APICommand.handleErrors with every error of one reply.
 */
package ru.prirelix.api;

import java.util.List;

public interface ErrorListener {
    boolean onErrors(List<APIError> error);

}
