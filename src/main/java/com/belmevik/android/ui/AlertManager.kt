/*
 * Keeps a registry of alerts keyed by their native pointer and gives native code static entry
 * points to create, show and destroy them. makeAlert must run before showAlert for the same
 * pointer; otherwise showAlert only logs. destroyAlert queues a close and forgets the alert.
 */
package com.belmevik.android.ui

import android.util.Log

import com.crashlytics.android.Crashlytics

import java.util.concurrent.ExecutionException

object AlertManager {
    private val alerts: MutableMap<Long, Alert> = mutableMapOf()

    @JvmStatic
    fun makeAlert(alertPtr: Long, title: String, message: String, actionIdentifiers: Array<String>, actionTitles: Array<String>, actionStyles: Array<Int>, textFieldPlaceholders: Array<String>) {
        // zip stops at the shortest of the three arrays, so extra entries are dropped. An unknown
        // style code falls back to Cancel: codes [0, 7] give Positive and Cancel.
        val actions = actionIdentifiers.zip(actionTitles).zip(actionStyles).map { (identifierAndTitle, style) -> Triple(identifierAndTitle.first, identifierAndTitle.second, style) }
                .map { (actionIdentifier, actionText, actionStyle) -> Alert.Action(actionIdentifier, actionText, Alert.Action.Style.fromInt(actionStyle) ?: Alert.Action.Style.Cancel) }
        val textFields = textFieldPlaceholders.map { Alert.TextField(it) }
        val alert = Alert(alertPtr, title, message, actions, textFields)
        // A later makeAlert with the same pointer replaces the earlier entry.
        alerts[alertPtr] = alert
    }

    @JvmStatic
    @Throws(InterruptedException::class, ExecutionException::class)
    fun showAlert(alertPtr: Long) {
        val alert = alerts[alertPtr]
        if (alert == null) {
            Crashlytics.log(Log.DEBUG, this.javaClass.name, "No alert with pointer $alertPtr")
            return
        }

        Crashlytics.log(Log.DEBUG, this.javaClass.name, "Showing alert \"${alert.title}\"")
        alert.show()
    }

    @JvmStatic
    fun destroyAlert(alertPtr: Long) {
        alerts[alertPtr]?.closeIfOpen()
        // The entry is removed at once while the dismiss is still queued; the posted task holds
        // its own reference to the alert.
        alerts.remove(alertPtr)
    }
}
