/*
 * Checked exception that the sign-in handlers pass to onGetTokenFailed, built from a message, a
 * cause, both, or neither.
 */
package com.solnorel.longcube.auth;

public class ThirdPartyAuthException extends Exception {

    public ThirdPartyAuthException(String detailMessage) {
        super(detailMessage);
    }

    public ThirdPartyAuthException() {
        super();
    }

    public ThirdPartyAuthException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ThirdPartyAuthException(Throwable throwable) {
        super(throwable);
    }
}
