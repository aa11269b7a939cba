/*
 * Logs each received broadcast that has an action as a non-simple system event. After
 * ACTION_BOOT_COMPLETED it restarts the logging service, but only if the saved flag is on. A
 * failure to start is recorded as a service-status event instead of escaping the receiver.
 */
package com.brirorio.devicelogger.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brirorio.devicelogger.data.EventRepository
import com.brirorio.devicelogger.data.EventType
import com.brirorio.devicelogger.service.EventLoggingService
import com.brirorio.devicelogger.service.LoggingServiceState

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored and not logged.
        val action = intent.action ?: return
        val repository = EventRepository.getInstance(context)
        repository.log(
            EventType.SYSTEM_EVENT,
            source = "BootReceiver",
            title = "Boot event",
            details = "Broadcast $action received.",
            isSimple = false,
        )

        if (action == Intent.ACTION_BOOT_COMPLETED && LoggingServiceState.isEnabled(context)) {
            // runCatching catches any exception from start; the log keeps its message, or the
            // class name when there is none.
            runCatching { EventLoggingService.start(context) }
                .onFailure { error ->
                    repository.log(
                        EventType.SERVICE_STATUS,
                        source = "BootReceiver",
                        title = "Service restart failed",
                        details = error.message ?: error.javaClass.simpleName,
                        isSimple = false,
                    )
                }
        }
    }
}
