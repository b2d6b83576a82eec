/*
 * Builds an Android dialog from an alert description held by native code, and reports the pressed
 * button back through a JNI call. The dialog and its text-field body are built lazily. Both show
 * and closeIfOpen first touch the dialog inside work posted to the main looper, so it gets built
 * there. A button press goes through callback, which calls native code at most once per instance
 * and passes along the text typed into the shown fields.
 */
package com.belmevik.android.ui

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.crashlytics.android.Crashlytics

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

import org.cocos2dx.lib.Cocos2dxActivity

class Alert(
        // Native pointer identifying this alert.
        val pointer: Long,

        // The title of the Alert.
        val title: String,

        // The message of the Alert.
        val message: String,

        // The list of actions to display in the Alert.
        val actions: List<Action>,

        // The list of text fields to display on the Alert.
        val textFields: List<TextField>
) {
    data class Action(val identifier: String, val title: String, val style: Style) {
        enum class Style {
            Positive, Cancel, Destructive;

            companion object {
                /**
                 * Turns the integer code from native code into a style; any other value gives
                 * null, which AlertManager replaces with Cancel.
                 */
                fun fromInt(i: Int): Style? {
                    return when(i) {
                        0 -> Positive
                        1 -> Cancel
                        2 -> Destructive
                        else -> null
                    }
                }
            }
        }
    }

    /**
     * editText stays null until bodyView makes a view for this field, so fields after the second
     * never get one.
     */
    data class TextField(val placeholderText: String, var editText: EditText? = null)

    /*
     * Optional view holding the text fields, passed into the AlertDialog.
     * At most the first two text fields are shown.
     */
    internal val bodyView: View? by lazy {
        if (textFields.size > 0) {
            val containerView = LinearLayout(Cocos2dxActivity.getContext())
            containerView.orientation = LinearLayout.VERTICAL

            for (textField in textFields.take(2)) {
                val editText = EditText(Cocos2dxActivity.getContext())
                editText.hint = textField.placeholderText
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                params.setMargins(8, 8, 8, 8)
                containerView.addView(editText, params)
                // Storing the view on the field is how callback later reads the typed text.
                textField.editText = editText
            }

            containerView
        } else {
            null
        }
    }

    // The Android dialog that displays this alert.
    val alert: AlertDialog by lazy {
        var builder = AlertDialog.Builder(Cocos2dxActivity.getContext())
                .setTitle(title)
                .setMessage(message)

        // Only the first action of each style becomes a button: Positive fills the positive slot,
        // Cancel the neutral one and Destructive the negative one. Two Positive actions therefore
        // give a single positive button.
        actions.firstOrNull { it.style == Action.Style.Positive }?.let { action: Action ->
            builder = builder.setPositiveButton(action.title, { _, _ -> callback(action) })
        }

        actions.firstOrNull { it.style == Action.Style.Cancel }?.let { action: Action ->
            builder = builder.setNeutralButton(action.title, { _, _ -> callback(action) })
        }

        actions.firstOrNull { it.style == Action.Style.Destructive }?.let { action: Action ->
            builder = builder.setNegativeButton(action.title, { _, _ -> callback(action) })
        }

        bodyView?.let { bodyView ->
            builder = builder.setView(bodyView)
        }

        // With cancelling off, back presses and outside taps do not close the dialog and so cannot
        // skip callback.
        builder.setCancelable(false)

        builder.create()
    }

    /**
     * Show the alert on screen, waiting until the main thread has done so.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun show() {
        // The caller blocks on get until the main thread has run alert.show(); an exception thrown
        // there reaches the caller wrapped in ExecutionException.
        val future = FutureTask<Unit>(Callable<Unit> { alert.show() })
        Handler(Looper.getMainLooper()).post(future)
        future.get()
    }

    fun closeIfOpen() {
        // The isShowing check and the dismiss both run on the main thread; this method returns
        // without waiting for them.
        Handler(Looper.getMainLooper()).post {
            if (alert.isShowing) {
                alert.dismiss()
            }
        }
    }

    /**
     * Read and set only under the lock on this instance; once it is set, later presses do nothing.
     */
    private var calledBack = false

    internal fun callback(action: Action) {
        synchronized(this) {
            if (calledBack) {
                return
            }
            calledBack = true

            val actionIdentifier = action.identifier
            Crashlytics.log(Log.DEBUG, this.javaClass.name, "Firing alert action callback for \"${action.title}\".")

            // With no body there are no edit texts, so an empty array is sent. Otherwise fields
            // without a view drop out, so three fields give at most two values, in field order.
            val textFieldValues = if (bodyView == null) {
                arrayOf<String>()
            } else {
                textFields.map {
                    it.editText?.text?.toString()
                }.filterNotNull().toTypedArray()
            }

            // Runs while the lock is still held, so a second callback waits until this native call
            // returns.
            nativeCallback(actionIdentifier, textFieldValues)
        }
    }

    private external fun nativeCallback(identifier: String, textFieldValues: Array<String>)
}
