// Stands in for the share SDK that loads the plug-in: the error codes it reports to listeners.
package com.umeng.socialize.bean;

/** Why a call failed; the handlers put the code in front of the detail of a failure. */
public enum UmengErrorCode {
    ShareFailed("share failed"),
    ShareDataTypeIllegal("content type not supported"),
    AuthorizeFailed("authorization failed"),
    RequestForUserProfileFailed("request for user profile failed");

    private final String message;

    UmengErrorCode(String message) {
        this.message = message;
    }

    /** The code and its meaning, ready to be followed by the detail. */
    public String getMessage() {
        return name() + ": " + message + ". ";
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
