// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxException: the base of the
// errors the stand-in DropboxAPI throws.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
