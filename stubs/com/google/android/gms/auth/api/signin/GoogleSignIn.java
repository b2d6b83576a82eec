/*
 * Stand-in for Google Sign-In, a sign-in service. The device keeps the last signed-in account once
 * a sign-in succeeds. The sign-in screen answers through the activity's onActivityResult with the
 * account under EXTRA_ACCOUNT, or with an error under EXTRA_ERROR.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_ERROR = "googleSignInError";

    /** The account kept on the device, or null when signed out. */
    static GoogleSignInAccount sLastSignedInAccount;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = (data != null) ? (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT) : null;
        if (account == null) {
            String error = (data != null) ? data.getStringExtra(EXTRA_ERROR) : null;
            return Task.forException(new Exception(error != null ? error : "No account in the sign-in result"));
        }
        sLastSignedInAccount = account;
        return Task.forResult(account);
    }
}
