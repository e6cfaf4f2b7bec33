/*
 * Stand-in for ACS's com.acs.smartcard.ReaderException (the acssmc library is not served).
 */
package com.acs.smartcard;

public class ReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }
}
