/*
 * Holds an OAuth key and secret, validates both parts on construction, and converts the pair to
 * and from a single string joined by '|'. Since neither part may contain '|', the first '|' that
 * parse finds always marks the boundary. Any invalid part found while parsing is reported as a
 * FormatException.
 */
package com.dropbox.sync.android;

/**
 * An OAuth token: the app's (app key and secret) or a user's (access token and secret). Both
 * parts hold only visible ASCII characters other than '|', which {@link #serialize} uses to join
 * them.
 */
class DbxToken {

    private static final char SEPARATOR = '|';

    public final String key;
    public final String secret;

    /**
     * @throws IllegalArgumentException if either part is empty or holds a character a token
     *         cannot hold.
     */
    DbxToken(String key, String secret) {
        checkTokenArg(key, "key");
        checkTokenArg(secret, "secret");
        this.key = key;
        this.secret = secret;
    }

    /**
     * The form {@link #parse} reads back: key and secret joined by '|'.
     */
    String serialize() {
        return key + SEPARATOR + secret;
    }

    static DbxToken parse(String s) throws FormatException {
        // Example: "abc|xyz" splits at index 3 into key "abc" and secret "xyz", while "abc|"
        // yields an empty secret, which the constructor rejects.
        int sep = s.indexOf(SEPARATOR);
        if (sep < 0) {
            throw new FormatException("missing '" + SEPARATOR + "'");
        }
        try {
            return new DbxToken(s.substring(0, sep), s.substring(sep + 1));
        } catch (IllegalArgumentException e) {
            // Turns the constructor's unchecked IllegalArgumentException into the checked
            // FormatException, keeping its message.
            throw new FormatException(e.getMessage());
        }
    }

    /**
     * Refuses an empty value or one with a character a token cannot hold.
     *
     * @throws IllegalArgumentException naming {@code argName}.
     * @throws NullPointerException if {@code value} is {@code null}.
     */
    static void checkTokenArg(String value, String argName) {
        if (value.isEmpty()) {
            throw new IllegalArgumentException("'" + argName + "' shouldn't be empty");
        }
        if (!isTokenString(value)) {
            throw new IllegalArgumentException("'" + argName + "' contains an invalid character");
        }
    }

    private static boolean isTokenString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Accepts only '!' through '~', so spaces, control characters and non-ASCII characters
            // fail, as does the separator itself.
            if (c < '!' || c > '~' || c == SEPARATOR) return false;
        }
        return true;
    }

    /**
     * A serialized token that {@link #parse} cannot read.
     */
    static class FormatException extends Exception {
        private static final long serialVersionUID = 1;

        FormatException(String message) {
            super(message);
        }
    }
}
