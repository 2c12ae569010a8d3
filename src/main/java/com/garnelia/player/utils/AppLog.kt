/*
 * Sends debug messages both to logcat under the AppLog tag and to the Crashlytics log, with
 * extension helpers that prefix the caller's class name.
 */
package com.garnelia.player.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object AppLog {
    fun log(tag: String, message: String) {
        log(tag + ": " + message)
    }

    fun log(message: String) {
        Log.d("AppLog", message)
        FirebaseCrashlytics.getInstance().log(message)
    }
}

fun Any.TAG(): String = javaClass.simpleName

fun Any.log(msg: String) {
    AppLog.log(TAG(), msg)
}
