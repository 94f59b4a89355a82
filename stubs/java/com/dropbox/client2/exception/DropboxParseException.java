// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxParseException: an answer
// that could not be read. The app only catches it; the local stand-in never throws it.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

    public DropboxParseException(String message) {
        super(message);
    }
}
