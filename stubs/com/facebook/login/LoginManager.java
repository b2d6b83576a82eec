/*
 * Stand-in for the Facebook SDK's LoginManager, a sign-in service. logInWithReadPermissions starts
 * the login screen for result; the screen answers through the activity's onActivityResult with
 * RESULT_OK and the extras user_id and access_token, with RESULT_CANCELED, or with an error extra.
 * The callback manager hands that result to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager sInstance;

    private AccessToken mCurrentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        mCurrentAccessToken = null;
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = (data != null) ? data.getStringExtra(EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            mCurrentAccessToken = new AccessToken(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_ACCESS_TOKEN));
            callback.onSuccess(new LoginResult(mCurrentAccessToken));
        } else {
            callback.onCancel();
        }
    }
}
