// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.exception.DropboxUnlinkedException: a call
// made through a session that holds no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException() {
        super("Not linked to Dropbox");
    }
}
