// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxIOException: reading or
// writing the stand-in's Dropbox folder failed.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause.toString());
    }
}
