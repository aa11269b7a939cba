/*
 * Launches the activity that the manifest names as launcher, with two events already logged, and
 * operates it through its views. The tests cover list order and count, each filter, CSV export,
 * import, the logging switch, and a row's open button. Views are found by walking the window's
 * view tree and filtering by type. titles idles the main looper first so that pending UI work has
 * run.
 */
package com.brirorio.devicelogger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.brirorio.devicelogger.data.EventRepository
import com.brirorio.devicelogger.data.EventType
import com.brirorio.devicelogger.freshRepository
import com.brirorio.devicelogger.service.EventLoggingService
import com.brirorio.devicelogger.service.LoggingServiceState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var repository: EventRepository

    @Before
    fun setUp() {
        repository = freshRepository()
        // The power event is logged second, so it is newest and lists first.
        repository.log(EventType.DEVICE_UNLOCK, "Lock screen", "Unlocked", "by user")
        repository.log(EventType.POWER_EVENT, "Charger", "Power connected", "AC")
    }

    /** Starts the launcher activity that the manifest names, as the host does. */
    private fun launch(): Activity {
        // The activity class comes from the manifest's launch intent, not from a fixed name.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /**
     * Depth-first, with each view before its children, so views of one type come out in layout
     * order.
     */
    private fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> Activity.views(): List<T> = walk(window.decorView).filterIsInstance<T>()

    private fun Activity.titles(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = views<ListView>().single().adapter
        // The adapter's items are expected to be DeviceEvent objects.
        return (0 until adapter.count).map { (adapter.getItem(it) as com.brirorio.devicelogger.data.DeviceEvent).title }
    }

    private fun Activity.button(label: String) = views<Button>().first { it.text == label }

    /** Clicks the button and answers its document request with the given file. */
    private fun Activity.pickFile(label: String, file: File): Intent {
        // The click records the picker request, and receiveResult answers it with the file's URI
        // through onActivityResult. The request intent is returned so the caller can check its
        // action.
        button(label).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request.intent
    }

    @Test
    fun launcherShowsStoredEventsNewestFirstWithCount() {
        val activity = launch()
        // The list is newest first, and the count line reports both stored events.
        assertEquals(listOf("Power connected", "Unlocked"), activity.titles())
        assertTrue(activity.views<TextView>().any { it.text == "2 stored events" })
    }

    @Test
    fun eachFilterNarrowsTheList() {
        val activity = launch()
        // "charger" matches the source "Charger" regardless of case.
        activity.views<EditText>().single().setText("charger")
        assertEquals(listOf("Power connected"), activity.titles())
        activity.views<EditText>().single().setText("")

        // Spinners come out in layout order: type first, then period.
        val (types, period) = activity.views<Spinner>()
        // The offset of 1 skips the "All types" entry at position 0.
        types.setSelection(1 + EventType.DEVICE_UNLOCK.ordinal)
        assertEquals(listOf("Unlocked"), activity.titles())
        types.setSelection(0)

        val simpleOnly = activity.views<CheckBox>().first { it.text == "Simple events only" }
        simpleOnly.performClick()
        // Only the unlock event is expected to be simple.
        assertEquals(listOf("Unlocked"), activity.titles())
        simpleOnly.performClick()

        // This event's timestamp is 1,000 ms after the epoch, so "Last 7 days" at position 2 hides
        // it and "All time" lists it last.
        repository.importFromText("""{"type":"APP_EVENT","title":"Old","timestampMillis":1000}""")
        period.setSelection(2)
        assertEquals(listOf("Power connected", "Unlocked"), activity.titles())
        period.setSelection(0)
        assertEquals(listOf("Power connected", "Unlocked", "Old"), activity.titles())
    }

    @Test
    fun exportWritesTheListedEventsAsCsv() {
        val activity = launch()
        // The export follows this filter, so the file holds the header and one row.
        activity.views<EditText>().single().setText("charger")
        val file = File.createTempFile("export", ".csv")

        val request = activity.pickFile("Export CSV", file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val rows = file.readText().trim().lines()
        assertEquals(2, rows.size)
        // The title is expected to be written in double quotes.
        assertTrue(rows[1].contains("\"Power connected\""))
        assertEquals("Exported 1 events", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importAddsEventsAndAMalformedFileAddsNone() {
        val activity = launch()
        val file = File.createTempFile("import", ".json")
        // The timestamp is one second in the future, so the imported event is newest and lists
        // first.
        file.writeText("""[{"type":"PACKAGE_EVENT","title":"Imported app","timestampMillis":${System.currentTimeMillis() + 1000}}]""")

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.pickFile("Import", file).action)
        assertEquals("Imported 1 events", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Imported app", "Power connected", "Unlocked"), activity.titles())

        // Broken JSON is expected to produce a failure toast and import nothing, leaving three
        // events.
        file.writeText("""{"events": [ broken""")
        activity.pickFile("Import", file)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "))
        assertEquals(3, repository.count())
    }

    @Test
    fun loggingSwitchSavesStateAndStartsOrStopsTheService() {
        val activity = launch()
        val switch = activity.views<Switch>().single()
        // Each click toggles the switch, which runs setLogging.
        switch.performClick()
        assertTrue(LoggingServiceState.isEnabled(app))
        assertEquals(EventLoggingService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        switch.performClick()
        assertEquals(false, LoggingServiceState.isEnabled(app))
        assertEquals(EventLoggingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun openTargetOpensTheAddressOrSaysNoAppCan() {
        repository.log(EventType.NETWORK_CHANGE, "Network", "Default network changed", "interface=wlan0, dns=127.0.0.53")
        val activity = launch()
        activity.titles()
        val list = activity.views<ListView>().single()
        val row = list.adapter.getView(0, null, list)
        val open = (row as ViewGroup).getChildAt(row.childCount - 1) as Button

        open.performClick()
        assertEquals(Uri.parse("http://127.0.0.53"), shadowOf(activity).nextStartedActivity.data)

        // With this setting, Robolectric only starts activities that some app can handle; none can
        // handle this intent, so a toast is expected instead.
        shadowOf(app).checkActivities(true)
        open.performClick()
        assertEquals("No app can open this target", ShadowToast.getTextOfLatestToast())
    }
}
