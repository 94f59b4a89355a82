package com.eltatia.common;

/**
 * Callback of GetUserInfo with the first personal web page name and the market user ID.
 */
public interface AsyncGetUserInfoResponse {
    void getUserInfoFinished(boolean success, String personalWebPageName, String marketUserID);
}
