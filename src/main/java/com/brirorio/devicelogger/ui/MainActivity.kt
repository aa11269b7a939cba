/*
 * Builds the launcher screen in code and keeps one EventFilter that every control replaces with a
 * changed copy. Whenever the filter really changes, the list is re-queried and the stored-event
 * count is refreshed. The logging switch saves its state through LoggingServiceState and starts or
 * stops EventLoggingService. Export and import open a document picker; onActivityResult then
 * writes or reads the chosen URI, reports the result in a toast, and refreshes. Export uses the
 * current filter, so it writes the events the list is filtered to.
 */
package com.brirorio.devicelogger.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.brirorio.devicelogger.data.EventFilter
import com.brirorio.devicelogger.data.EventRepository
import com.brirorio.devicelogger.data.EventType
import com.brirorio.devicelogger.service.EventLoggingService
import com.brirorio.devicelogger.service.LoggingServiceState

/**
 * The launcher screen: the logging switch, the filters, the event list, export and import.
 */
class MainActivity : Activity() {
    private val repository by lazy { EventRepository.getInstance(this) }
    /**
     * Set in onCreate before onResume, which is the first call to refresh.
     */
    private lateinit var adapter: EventAdapter
    private lateinit var countView: TextView
    /**
     * The single filter behind the list and the exports; only applyFilter replaces it.
     */
    private var filter = EventFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = EventAdapter(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        root.addView(
            Switch(this).apply {
                text = "Logging"
                // Set before the listener is attached, so restoring the saved state does not call
                // setLogging.
                isChecked = LoggingServiceState.isEnabled(this@MainActivity)
                setOnCheckedChangeListener { _, enabled -> setLogging(enabled) }
            },
        )
        root.addView(
            EditText(this).apply {
                hint = "Search"
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Every edit, including clearing the field, copies the filter with the new
                    // text; applyFilter skips the refresh when nothing changed.
                    override fun afterTextChanged(s: Editable?) = applyFilter(filter.copy(query = s?.toString()))
                })
            },
        )
        // Position 0 is "All types", so position - 1 indexes EventType.entries. Position 1 gives
        // entries[0], and position 0 gives getOrNull(-1), which is null and means no type filter.
        val types = listOf("All types") + EventType.entries.map { it.label }
        root.addView(
            spinner(types) { position ->
                applyFilter(filter.copy(type = EventType.entries.getOrNull(position - 1)))
            },
        )
        root.addView(
            CheckBox(this).apply {
                text = "Simple events only"
                // Unchecking sets null rather than false, which puts simpleOnly back to its
                // default value; only true filters.
                setOnCheckedChangeListener { _, checked -> applyFilter(filter.copy(simpleOnly = if (checked) true else null)) }
            },
        )
        root.addView(
            spinner(PERIODS.map { it.first }) { position ->
                val from = PERIODS[position].second?.let { System.currentTimeMillis() - it }
                applyFilter(filter.copy(fromTimestampMillis = from))
            },
        )
        val actions = LinearLayout(this)
        // Each button uses its own request code, and onActivityResult uses that code to decide
        // what to do with the returned URI.
        actions.addView(button("Export CSV") { pick(Intent.ACTION_CREATE_DOCUMENT, "text/csv", "device-events.csv", REQUEST_EXPORT_CSV) })
        actions.addView(button("Export JSON") { pick(Intent.ACTION_CREATE_DOCUMENT, "application/json", "device-events.json", REQUEST_EXPORT_JSON) })
        // Import accepts any MIME type and suggests no file name, since it opens an existing
        // document.
        actions.addView(button("Import") { pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQUEST_IMPORT) })
        root.addView(actions)

        countView = TextView(this)
        root.addView(countView)
        val empty = TextView(this).apply { text = "No events match" }
        root.addView(empty)
        // A height of 0 with weight 1 gives the list all the space left over; emptyView is shown
        // whenever the adapter has no rows.
        root.addView(
            ListView(this).apply {
                adapter = this@MainActivity.adapter
                emptyView = empty
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume keeps the list and count current after returning to the
        // screen, and also fills them the first time.
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // If the picker was cancelled or returned no URI, there is no toast and no refresh.
        if (resultCode != RESULT_OK || uri == null) return
        // Any exception, including a null stream caught by !!, becomes an "Import failed: " or
        // "Export failed: " toast. If the exception has no message, its class name is used.
        val message = runCatching {
            when (requestCode) {
                REQUEST_IMPORT -> {
                    // Reads the whole document as text; the toast reports the count that
                    // importFromText returns.
                    val text = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
                    "Imported ${repository.importFromText(text)} events"
                }
                else -> {
                    // Every request code other than import is an export; the CSV code picks CSV
                    // and everything else gets JSON.
                    val text = if (requestCode == REQUEST_EXPORT_CSV) repository.exportCsv(filter) else repository.exportJson(filter)
                    contentResolver.openOutputStream(uri)!!.bufferedWriter().use { it.write(text) }
                    "Exported ${repository.query(filter, Int.MAX_VALUE).size} events"
                }
            }
        }.getOrElse { error ->
            val action = if (requestCode == REQUEST_IMPORT) "Import" else "Export"
            "$action failed: ${error.message ?: error.javaClass.simpleName}"
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        refresh()
    }

    private fun setLogging(enabled: Boolean) {
        // The state is saved before the service is started or stopped.
        LoggingServiceState.setEnabled(this, enabled)
        if (enabled) EventLoggingService.start(this) else EventLoggingService.stop(this)
        refresh()
    }

    private fun applyFilter(newFilter: EventFilter) {
        // EventFilter supports copy, so it is a data class and == compares field by field; an
        // identical filter does not query again.
        if (newFilter == filter) return
        filter = newFilter
        refresh()
    }

    private fun refresh() {
        // The list is filtered, but the count is the total of all stored rows.
        adapter.submitList(repository.query(filter))
        countView.text = "${repository.count()} stored events"
    }

    private fun pick(action: String, type: String, title: String?, requestCode: Int) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams;
        // EXTRA_TITLE suggests the file name for a new document.
        val intent = Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
        title?.let { intent.putExtra(Intent.EXTRA_TITLE, it) }
        startActivityForResult(intent, requestCode)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun spinner(items: List<String>, onSelected: (Int) -> Unit) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, items)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected(position)
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    companion object {
        private const val REQUEST_EXPORT_CSV = 1
        private const val REQUEST_EXPORT_JSON = 2
        private const val REQUEST_IMPORT = 3
        private const val HOUR_MILLIS = 60 * 60 * 1000L
        /**
         * The durations are 86,400,000 ms (24 hours) and 604,800,000 ms (7 days); their order must
         * match the period spinner positions used in onCreate.
         */
        private val PERIODS = listOf("All time" to null, "Last 24 hours" to 24 * HOUR_MILLIS, "Last 7 days" to 7 * 24 * HOUR_MILLIS)
    }
}
