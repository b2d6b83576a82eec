/*
 * Stand-in for Google Sign-In's account: an id, an id token, a display name, an email and the
 * time (epoch milliseconds) at which the sign-in expires.
 */
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String mId;
    private final String mIdToken;
    private final String mDisplayName;
    private final String mEmail;
    private final long mExpirationTimeMillis;

    public GoogleSignInAccount(String id, String idToken, String displayName, String email, long expirationTimeMillis) {
        mId = id;
        mIdToken = idToken;
        mDisplayName = displayName;
        mEmail = email;
        mExpirationTimeMillis = expirationTimeMillis;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpirationTimeMillis;
    }
}
