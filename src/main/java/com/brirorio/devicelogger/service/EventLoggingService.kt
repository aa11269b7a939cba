/*
 * Runs as a foreground service that turns system broadcasts and default-network callbacks into
 * events logged through EventRepository, all with the source "EventLoggingService". onCreate logs
 * a start event, registers one receiver under two filters, and registers a default-network
 * callback. onStartCommand creates the notification channel and moves the service to the
 * foreground. onDestroy unregisters both listeners before logging a stop event, so nothing is
 * logged after it. Other code starts and stops the service through the companion functions.
 */
package com.brirorio.devicelogger.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.IBinder
import com.brirorio.devicelogger.R
import com.brirorio.devicelogger.data.EventRepository
import com.brirorio.devicelogger.data.EventType

/**
 * Foreground service that logs device events while logging is switched on.
 */
class EventLoggingService : Service() {
    /**
     * lazy defers getInstance until the first log call, which comes in onCreate, after the service
     * has its context.
     */
    private val repository by lazy { EventRepository.getInstance(this) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Package broadcasts carry a "package:" URI whose scheme-specific part is the package
            // name, so "package:org.example.app" gives "org.example.app". Other broadcasts have no
            // data, which gives an empty string.
            val packageName = intent.data?.schemeSpecificPart.orEmpty()
            // Any other action matches no branch and logs nothing.
            when (intent.action) {
                Intent.ACTION_USER_PRESENT ->
                    log(EventType.DEVICE_UNLOCK, "Device unlocked", "The user unlocked the device.")
                Intent.ACTION_POWER_CONNECTED ->
                    log(EventType.POWER_EVENT, "Power connected", "The charger was connected.")
                Intent.ACTION_POWER_DISCONNECTED ->
                    log(EventType.POWER_EVENT, "Power disconnected", "The charger was disconnected.")
                Intent.ACTION_PACKAGE_ADDED ->
                    log(EventType.PACKAGE_EVENT, "Package added", "Package $packageName was installed.")
                Intent.ACTION_PACKAGE_REMOVED ->
                    log(EventType.PACKAGE_EVENT, "Package removed", "Package $packageName was removed.")
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            val dns = linkProperties.dnsServers.map { "dns=${it.hostAddress}" }
            val routes = linkProperties.routes.map { route ->
                val gateway = route.gateway?.takeUnless { it.isAnyLocalAddress }
                if (gateway == null) "${route.destination}" else "${route.destination} via ${gateway.hostAddress}"
            }
            val details = (listOf("interface=${linkProperties.interfaceName}") + dns + routes).joinToString(", ")
            log(EventType.NETWORK_CHANGE, "Default network changed", details)
        }

        override fun onLost(network: Network) {
            log(EventType.NETWORK_CHANGE, "Default network lost", "Network $network is no longer available.")
        }
    }

    /**
     * A getter, so the ConnectivityManager is looked up on every use rather than stored.
     */
    private val connectivity get() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun onCreate() {
        super.onCreate()
        log(EventType.SERVICE_STATUS, "Logging started", "The event logging service started.")
        // The actions are split across two registrations because a filter with a data scheme does
        // not match intents that carry no data. These three broadcasts carry no data, while the
        // package broadcasts below need the "package" scheme.
        registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            },
        )
        registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            },
        )
        // Only changes to the system's default network reach networkCallback.
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Event logging", NotificationManager.IMPORTANCE_LOW),
        )
        // setOngoing keeps the notification from being swiped away while logging runs.
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_logger)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Logging device events")
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground promptly;
        // START_STICKY asks the system to recreate the service if it kills it.
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    override fun onDestroy() {
        // One call unregisters the receiver from both filters it was registered with.
        unregisterReceiver(receiver)
        connectivity.unregisterNetworkCallback(networkCallback)
        log(EventType.SERVICE_STATUS, "Logging stopped", "The event logging service stopped.")
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun log(type: EventType, title: String, details: String) {
        repository.log(type, source = "EventLoggingService", title = title, details = details)
    }

    companion object {
        private const val CHANNEL_ID = "event_logging"
        private const val NOTIFICATION_ID = 1

        /**
         * Uses startForegroundService, which obliges onStartCommand to call startForeground.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, EventLoggingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, EventLoggingService::class.java))
        }
    }
}
