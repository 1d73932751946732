/*
 * Stand-in for the UC U4 web core, which no registry serves: the error the core raises when it
 * cannot start.
 */
package com.uc.webview.base;

public class UCKnownException extends RuntimeException {
    public UCKnownException(String message) {
        super(message);
    }
}
