// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.session.AppKeyPair: the app's key and
// secret. The stand-in's sign-in checks neither, so nothing is kept.
package com.dropbox.client2.session;

public class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
