/*
 * Stand-in for com.parse.SaveCallback (Parse's old push API is served by no registry): told when a background save ends,
 * with null on success. Sends nothing anywhere.
 */
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
