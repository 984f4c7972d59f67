// Stand-in for the Facebook SDK's FacebookRequestError.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;
    private final FacebookException exception;

    public FacebookRequestError(String errorMessage, FacebookException exception) {
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public FacebookException getException() {
        return exception;
    }

    /**
     * Returns the stored message even when it is null, unlike the Facebook SDK, which falls back
     * to the exception's message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
