/*
 * Stand-in for com.parse.ParseException (Parse's old push API is served by no registry): the error a save reports.
 * The in-memory stand-in never fails, so nothing creates one; it sends nothing anywhere.
 */
package com.parse;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
