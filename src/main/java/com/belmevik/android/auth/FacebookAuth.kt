/*
 * Connects native code to Facebook login and reports the outcome back to the native caller
 * identified by a pointer. logIn stores that pointer in nativePointer and starts the LoginManager
 * flow. The registered callback sends success, cancel or error to one of the handle functions.
 * Each handler answers through an external function and clears nativePointer, so a pointer gets at
 * most one answer.
 */
package com.belmevik.android.auth

import android.content.Intent
import android.util.Log
import com.belmevik.android.app.MainActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.cocos2dx.lib.Cocos2dxActivity

object FacebookAuth {
    @JvmStatic fun logIn(pointer: Long) {
        // A login that is still pending is reported to native code as cancelled before the new
        // pointer replaces it.
        nativePointer?.let {
            handleLoginCancel()
        }
        nativePointer = pointer
        (Cocos2dxActivity.getContext() as? MainActivity)?.let {
            // Clears any current Facebook session before the read-permission login starts.
            loginManager.logOut()
            loginManager.logInWithReadPermissions(it, listOf("public_profile", "email"))
        }
    }

    /**
     * The activity must forward its results here, because the registered callback fires only when
     * callbackManager receives them.
     */
    @JvmStatic fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        callbackManager.onActivityResult(requestCode, resultCode, data)

    internal fun handleLogin(result: LoginResult) {
        nativePointer?.let {
            logIn(it, result.accessToken.userId, result.accessToken.token)
        }
        nativePointer = null
    }
    internal fun handleLoginFailure() {
        nativePointer?.let { loginFailed(it) }
        nativePointer = null
    }

    internal fun handleLoginCancel() {
        nativePointer?.let { loginCancelled(it) }
        nativePointer = null
    }

    @JvmStatic fun logOut() {
        loginManager.logOut()
    }

    private external fun logIn(pointer: Long, id: String, token: String)
    private external fun loginCancelled(pointer: Long)
    private external fun loginFailed(pointer: Long)

    /**
     * Handle of the native caller that is waiting for a result; null when no login is pending.
     */
    private var nativePointer: Long? = null
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private val loginManager: LoginManager = LoginManager.getInstance().apply {
        registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                // A null result is treated as a cancelled login.
                result?.let { handleLogin(it) } ?: handleLoginCancel()
            }
            override fun onCancel() {
                handleLoginCancel()
            }

            override fun onError(exception: FacebookException?) {
                exception?.let { Log.e(FacebookAuth.javaClass.name, it.localizedMessage) }
                handleLoginFailure()
            }

        })
    }
}
