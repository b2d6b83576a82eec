/*
 * Signs the user in with Google and passes the account id, ID token, display name and email back
 * to native code through external functions. logIn first reuses a cached account that has not
 * expired. If there is none, it tries a silent sign-in, and only when that fails does it start the
 * interactive sign-in activity. In that last case the native pointer waits in nativePointer until
 * the activity result comes back through handleActivityResult. All success paths go through
 * handleLogin, which checks the fields and then calls the native logIn.
 */
package com.belmevik.android.auth

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.util.Log
import com.belmevik.android.app.MainActivity
import com.belmevik.android.episodeplusplus.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.cocos2dx.lib.Cocos2dxActivity

object GoogleAuth {
    @JvmStatic fun logIn(pointer: Long) {
        // A cached account that has not expired is answered at once with the given pointer, and
        // nativePointer is not used.
        val account = GoogleSignIn.getLastSignedInAccount(Cocos2dxActivity.getContext())
        if (account != null && !account.isExpired) {
            handleLogin(pointer, account)
        } else {
            // Silent sign-in runs asynchronously, and the interactive sign-in screen is shown only
            // if it fails.
            signInClient.silentSignIn()
                    .addOnFailureListener { startActivityForSignInIntent(pointer) }
                    .addOnSuccessListener { handleLogin(pointer, it) }
        }
    }

    private fun startActivityForSignInIntent(pointer: Long) {
        (Cocos2dxActivity.getContext() as? MainActivity)?.let {
            // The pointer is kept because the answer arrives later in handleActivityResult, which
            // receives no pointer of its own.
            nativePointer = pointer
            it.startActivityForResult(signInClient.signInIntent, RC_SIGN_IN)
        }
    }

    private fun handleLogin(pointer: Long, account: GoogleSignInAccount) {
        // If any of these fields is null, the login is reported to native code as failed.
        val id: String = account.id ?: return loginFailed(pointer)
        val token: String = account.idToken ?: return loginFailed(pointer)
        val displayName: String = account.displayName ?: return loginFailed(pointer)
        val email: String = account.email ?: return loginFailed(pointer)
        Log.d(GoogleAuth.javaClass.name, "Sending login back to native code")
        logIn(pointer, id, token, displayName, email)
    }

    /**
     * Returns true only when the request code is RC_SIGN_IN and a stored native pointer was given
     * an answer. For example, RESULT_OK with no stored pointer returns false.
     */
    @JvmStatic fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handled = false
        if (requestCode == RC_SIGN_IN) {
            when (resultCode) {
                RESULT_OK -> {
                    Log.d(GoogleAuth.javaClass.name, "Handling sign-in intent: successful")
                    val task =
                            GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // Reading the result throws when the sign-in task failed, and the catch
                        // below reports that as a failed login.
                        task.result?.let { account ->
                            nativePointer?.let {
                                // The pointer is cleared before handleLogin so that a later result
                                // cannot answer the same caller again.
                                nativePointer = null
                                handleLogin(it, account)
                                handled = true
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(GoogleAuth.javaClass.name, "Sign in Exception", e)
                        nativePointer?.let {
                            loginFailed(it)
                            handled = true
                        }
                    }
                }
                RESULT_CANCELED -> {
                    Log.d(GoogleAuth.javaClass.name, "Handling sign-in intent: canceled")
                    nativePointer?.let {
                        loginCancelled(it)
                        handled = true
                    }
                }
                else -> Log.d(GoogleAuth.javaClass.name, "Handling sign-in intent: other")
            }
        }
        return handled
    }

    @JvmStatic fun logOut() {
        // Signs out the Google client without notifying native code.
        signInClient.signOut()
    }

    private external fun logIn(pointer: Long, id: String, token: String, displayName: String,
                               email: String)
    private external fun loginCancelled(pointer: Long)
    private external fun loginFailed(pointer: Long)

    private var nativePointer: Long? = null
    /**
     * The client is built lazily on first use, so the Cocos2dx context must exist by then. The ID
     * token is requested for the server client id read from resources.
     */
    private val signInClient: GoogleSignInClient by lazy {
        GoogleSignIn.getClient(Cocos2dxActivity.getContext(),
                GoogleSignInOptions.Builder().apply {
                    requestProfile()
                    requestEmail()
                    // Without an ID token, handleLogin reports the login as failed.
                    requestIdToken(Cocos2dxActivity.getContext().getString(
                            R.string.google_server_client_id))
                }.build())
    }
    @Suppress("unused")
    private val extraName = "${Cocos2dxActivity.getContext().packageName}.SignInCallbackPointer"

    /**
     * Request code that picks the sign-in activity's result out of the other results that reach
     * handleActivityResult.
     */
    private const val RC_SIGN_IN = 0x4914
}
