// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxPartialFileException: a
// transfer that was cut off. The app only catches it; the local stand-in never throws it.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

    public DropboxPartialFileException(String message) {
        super(message);
    }
}
