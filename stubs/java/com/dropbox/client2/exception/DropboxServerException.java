// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxServerException: an error
// answer of the service, here of the stand-in DropboxAPI, with its HTTP-like code.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /** The error text, and the text meant for the user (none here, so it stays null). */
    public static class Body {
        public String error;
        public String userError;
    }

    public final int error;
    public final Body body = new Body();

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
        body.error = message;
    }
}
