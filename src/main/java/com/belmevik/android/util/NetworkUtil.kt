package com.belmevik.android.util

import android.webkit.CookieManager

object NetworkUtil {

    // Removes every cookie; the domains are not used.
    @JvmStatic
    fun clearCookies(domains: Array<String>) {
        val cookieManager: CookieManager = CookieManager.getInstance()

        // Null callback, so callers get no signal when the removal finishes.
        cookieManager.removeAllCookies(null)
    }
}
