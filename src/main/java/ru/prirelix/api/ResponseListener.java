/*
 * Called on the main thread by APICommand.run with the result, which may be null.
 */
package ru.prirelix.api;

import ru.prirelix.api.response.Response;

public interface ResponseListener<T extends Response> {
    void receiveResponse(T result);
}
