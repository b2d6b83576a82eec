/*
 * Exercises FacebookAuth and GoogleAuth against a launched activity and plays the sign-in screens
 * by hand. answerScreen takes the next started screen, checks its action and feeds a result back
 * through onActivityResult. Each test expects the game to hear exactly one outcome per logIn
 * pointer, read from the Game log and filtered by service prefix.
 */
package com.belmevik.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belmevik.android.app.Host;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each test instance launches its own activity when it is created.
     */
    private final ShadowActivity activity = shadowOf(Host.launch().get());

    private static List<String> signInCalls(String service) {
        return Host.game().stream().filter(call -> call.startsWith(service)).collect(Collectors.toList());
    }

    /** The host's part of a sign-in screen: it answers the screen that was started last. */
    private void answerScreen(String action, int resultCode, Intent data) {
        // Takes started screens in order, so each answer goes to the oldest screen not yet
        // answered.
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        activity.callOnActivityResult(screen.requestCode, resultCode, data);
    }

    @Test
    public void facebookAnswersEachPointerOnce() {
        // A second logIn while the first screen is still open: pointer 1 is reported cancelled,
        // and pointer 2 gets the account once the screen answers.
        FacebookAuth.logIn(1);
        FacebookAuth.logIn(2);
        Intent login = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u").putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "t");
        answerScreen(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, login);
        // The same result delivered again produces no second call, because pointer 2 has already
        // been answered.
        activity.callOnActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, login);
        FacebookAuth.logIn(3);
        answerScreen(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        FacebookAuth.logIn(4);
        answerScreen(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        // A result with an unrelated request code reaches no sign-in callback.
        activity.callOnActivityResult(1234, Activity.RESULT_CANCELED, null);
        FacebookAuth.logOut();

        assertEquals(List.of("FacebookAuth.loginCancelled(1)", "FacebookAuth.logIn(2, u, t)",
                "FacebookAuth.loginCancelled(3)", "FacebookAuth.loginFailed(4)"), signInCalls("FacebookAuth"));
    }

    @Test
    public void googleUsesTheKeptAccountSilentSignInOrTheScreen() {
        // Expected tail of the logIn(3) and logIn(4) calls: the account's fields joined by ", "
        // and closed by ")".
        String account = "id, token, Name, name@example.com)";
        GoogleAuth.logOut();
        GoogleAuth.logIn(1);
        answerScreen(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        GoogleAuth.logIn(2);
        answerScreen(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ERROR, "failed"));
        GoogleAuth.logIn(3);
        answerScreen(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                new GoogleSignInAccount("id", "token", "Name", "name@example.com", 0)));
        GoogleAuth.logIn(4);
        // With the account kept from pointer 3, logIn(4) signs in without starting a screen.
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals(List.of("GoogleAuth.loginCancelled(1)", "GoogleAuth.loginFailed(2)", "GoogleAuth.logIn(3, " + account,
                "GoogleAuth.logIn(4, " + account), signInCalls("GoogleAuth"));

        // Records a new account whose expiry is Long.MAX_VALUE, as if a screen had returned it;
        // logIn(5) then reports id2 and token2.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                new GoogleSignInAccount("id2", "token2", "Name", "name@example.com", Long.MAX_VALUE)));
        GoogleAuth.logIn(5);
        assertEquals("GoogleAuth.logIn(5, id2, token2, Name, name@example.com)", signInCalls("GoogleAuth").get(4));
        GoogleAuth.logOut();
        GoogleAuth.logIn(6);
        // An account with a null display name is reported as a failure for pointer 6.
        answerScreen(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                new GoogleSignInAccount("id", "token", null, "name@example.com", 0)));
        assertEquals("GoogleAuth.loginFailed(6)", signInCalls("GoogleAuth").get(5));
    }
}
