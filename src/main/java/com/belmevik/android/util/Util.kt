/*
 * Runs a closure with one to four nullable values, passed as non-null, only when none of them is
 * null; otherwise nothing happens.
 */
package com.belmevik.android.util

// let function for multiple arguments.
fun <T : Any, R> let(p1: T?, closure: (T) -> R?) {
    if (p1 != null) {
        // The closure's result is dropped, since every overload returns Unit and so cannot pass a
        // value back.
        closure(p1)
    }
}

fun <T1 : Any, T2 : Any> let(p1: T1?, p2: T2?, closure: (T1, T2) -> Unit) {
    if (p1 != null && p2 != null) {
        closure(p1, p2)
    }
}

fun <T1 : Any, T2 : Any, T3 : Any> let(p1: T1?, p2: T2?, p3: T3?, closure: (T1, T2, T3) -> Unit) {
    if (p1 != null && p2 != null && p3 != null) {
        closure(p1, p2, p3)
    }
}

fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any> let(p1: T1?, p2: T2?, p3: T3?, p4: T4?, closure: (T1, T2, T3, T4) -> Unit) {
    if (p1 != null && p2 != null && p3 != null && p4 != null) {
        closure(p1, p2, p3, p4)
    }
}
