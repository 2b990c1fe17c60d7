// Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph request was answered with.
package com.facebook;

public final class FacebookRequestError {
    private final int code;
    private final String message;

    public FacebookRequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public FacebookException getException() {
        return new FacebookException("(#" + code + ") " + message);
    }

    @Override
    public String toString() {
        return "{HttpStatus: 400, errorCode: " + code + ", errorMessage: " + message + "}";
    }
}
