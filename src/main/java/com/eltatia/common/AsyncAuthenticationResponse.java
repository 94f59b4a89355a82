/*
 * Callback interface reporting only whether an authentication attempt succeeded.
 */
package com.eltatia.common;

public interface AsyncAuthenticationResponse {
    void authenticationFinished(boolean loadSuccessful);
}
