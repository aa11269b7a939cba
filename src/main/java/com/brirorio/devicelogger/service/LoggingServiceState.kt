/*
 * Persists a single on/off flag for the logging service in private shared preferences, which
 * BootReceiver reads after boot; it reads false until it is first set.
 */
package com.brirorio.devicelogger.service

import android.content.Context

object LoggingServiceState {
    private const val PREFS = "logging_service_state"
    private const val KEY_ENABLED = "enabled"

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() commits the edit asynchronously, so an isEnabled call made right away in this
        // process already sees the new value.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    fun isEnabled(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }
}
