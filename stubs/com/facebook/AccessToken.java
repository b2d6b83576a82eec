/*
 * Stand-in for the Facebook SDK's AccessToken: the user id and token of a login.
 */
package com.facebook;

public class AccessToken {
    private final String mUserId;
    private final String mToken;

    public AccessToken(String userId, String token) {
        mUserId = userId;
        mToken = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
