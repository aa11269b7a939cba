/*
 * Drives EventLoggingService and boot handling with real broadcasts and Robolectric shadows, then
 * checks the events that reach a fresh repository. broadcast idles the main looper so receivers
 * have run before each assertion. The service test follows one instance from creation through
 * broadcasts and a network callback to destruction.
 */
package com.brirorio.devicelogger.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.brirorio.devicelogger.R
import com.brirorio.devicelogger.data.EventRepository
import com.brirorio.devicelogger.data.EventType
import com.brirorio.devicelogger.freshRepository
import com.brirorio.devicelogger.ui.EventAdapter
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var repository: EventRepository

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Broadcasts are delivered on the main looper, so without idling the receivers would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lists the titles of one type, newest first.
     */
    private fun titles(type: EventType) = repository.query().filter { it.type == type }.map { it.title }

    @Test
    fun bootStartsTheServiceOnlyWhenLoggingWasLeftOn() {
        // A boot broadcast is expected to log "Boot event" every time, but to start the service
        // only after logging has been enabled.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("Boot event"), titles(EventType.SYSTEM_EVENT))
        assertNull(shadowOf(app).nextStartedService)

        LoggingServiceState.setEnabled(app, true)
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(2, titles(EventType.SYSTEM_EVENT).size)
        assertEquals(EventLoggingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun runningServiceLogsDeviceEventsUntilStopped() {
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        val controller = Robolectric.buildService(EventLoggingService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_logger, notification.smallIcon.resId)
        assertEquals(listOf("Logging started"), titles(EventType.SERVICE_STATUS))

        broadcast(Intent(Intent.ACTION_USER_PRESENT))
        broadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // The URI's scheme-specific part is the package name that the details should contain.
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.app")))
        assertEquals(listOf("Device unlocked"), titles(EventType.DEVICE_UNLOCK))
        assertEquals(listOf("Power disconnected"), titles(EventType.POWER_EVENT))
        assertTrue(repository.query().first { it.type == EventType.PACKAGE_EVENT }.details.contains("org.example.app"))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = LinkProperties().apply {
            interfaceName = "wlan0"
            addDnsServer(InetAddress.getByName("127.0.0.53"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.1"), "wlan0"))
        }
        // Calls each registered callback directly, using a network with id 7. The gateway is a
        // loopback address rather than any-local, so it is expected to appear after "via".
        shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), link) }
        val network = repository.query().first { it.type == EventType.NETWORK_CHANGE }
        assertEquals("interface=wlan0, dns=127.0.0.53, 0.0.0.0/0 via 127.0.0.1", network.details)
        // The row's last child is expected to be a visible button for this network event.
        val row = EventAdapter(app).apply { submitList(listOf(network)) }.getView(0, null, null) as LinearLayout
        assertEquals(View.VISIBLE, (row.getChildAt(row.childCount - 1) as Button).visibility)

        // After destroy, a power broadcast is expected to log nothing and no network callbacks
        // should remain; the stop event lists first because it is newest.
        controller.destroy()
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals(listOf("Logging stopped", "Logging started"), titles(EventType.SERVICE_STATUS))
        assertEquals(listOf("Power disconnected"), titles(EventType.POWER_EVENT))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
