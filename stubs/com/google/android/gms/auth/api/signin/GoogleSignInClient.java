/*
 * Stand-in for Google Sign-In's client: silent sign-in with the kept account, the sign-in screen's
 * intent, and sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.sLastSignedInAccount;
        return (account != null)
                ? Task.forResult(account)
                : Task.<GoogleSignInAccount>forException(new Exception("Sign-in required"));
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", mOptions.serverClientId);
    }

    /**
     * Returns void and clears the account at once; the real signOut returns a Task<Void>.
     */
    public void signOut() {
        GoogleSignIn.sLastSignedInAccount = null;
    }
}
