/*
 * Shows device events as card rows in an AdapterView, building every row in code rather than from
 * XML. submitList replaces the backing list and triggers a redraw. getView either reuses a
 * recycled row or builds a new one with createRow, and a Holder stored in the row's tag gives
 * access to its child views. openableTarget searches each event's text for a URL or an IPv4
 * address; when one is found, the row shows an "Open target" button that calls openTarget with an
 * ACTION_VIEW intent, and any failure is reported in a toast.
 */
package com.brirorio.devicelogger.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.brirorio.devicelogger.data.DeviceEvent
import com.brirorio.devicelogger.data.EventFormatter
import com.brirorio.devicelogger.data.EventType

class EventAdapter(
    private val context: Context
) : BaseAdapter() {
    private val events = mutableListOf<DeviceEvent>()

    /**
     * The incoming elements are copied into the adapter's own list, so later changes to the
     * caller's list stay invisible until the next submitList call.
     */
    fun submitList(items: List<DeviceEvent>) {
        events.clear()
        events.addAll(items)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = events.size

    override fun getItem(position: Int): DeviceEvent = events[position]

    /**
     * The row id is the event's own id, not its position.
     */
    override fun getItemId(position: Int): Long = events[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is assumed to be a row that createRow built, with a Holder in its
        // tag; any other view would fail these casts.
        val (row, holder) = if (convertView == null) {
            createRow().also { (view, viewHolder) -> view.tag = viewHolder }
        } else {
            val view = convertView as LinearLayout
            view to (view.tag as Holder)
        }

        val item = getItem(position)
        holder.badge.text = item.type.label
        holder.badge.background = badgeBackground(item.type)
        holder.title.text = item.title
        holder.meta.text = "${EventFormatter.displayTime(item.timestampMillis)} - ${item.source}"
        holder.details.text = item.details
        holder.scope.text = if (item.isSimple) "Simple view" else "Advanced"

        // The button's visibility and listener are set again on every bind, because a recycled row
        // still carries the previous event's listener. Passing null clears that listener when
        // there is no target.
        val target = openableTarget(item)
        holder.openTarget.visibility = if (target == null) View.GONE else View.VISIBLE
        holder.openTarget.setOnClickListener(target?.let { url -> View.OnClickListener { openTarget(url) } })
        return row
    }

    /**
     * Builds the row in this order: a header holding the badge and scope, then title, meta,
     * details and the button. The returned Holder saves getView from looking up views.
     */
    private fun createRow(): Pair<LinearLayout, Holder> {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(dp(1), Color.rgb(222, 228, 224))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(dp(8), dp(6), dp(8), dp(6))
            }
        }

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val badge = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(8), dp(3), dp(8), dp(3))
            maxLines = 1
        }
        header.addView(badge)
        val scope = TextView(context).apply {
            setTextColor(Color.rgb(79, 88, 84))
            textSize = 12f
            setPadding(dp(10), 0, 0, 0)
            maxLines = 1
        }
        header.addView(scope)
        row.addView(header)

        val title = TextView(context).apply {
            setTextColor(Color.rgb(24, 32, 30))
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(8), 0, dp(2))
            maxLines = 2
        }
        row.addView(title)

        val meta = TextView(context).apply {
            setTextColor(Color.rgb(84, 94, 90))
            textSize = 12f
            maxLines = 2
        }
        row.addView(meta)

        val details = TextView(context).apply {
            setTextColor(Color.rgb(42, 49, 46))
            textSize = 13f
            setPadding(0, dp(6), 0, 0)
            maxLines = 5
            // Web URLs inside the details text become tappable on their own, apart from the
            // button. LinkMovementMethod is what makes taps on those links take effect.
            autoLinkMask = Linkify.WEB_URLS
            linksClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }
        row.addView(details)

        val openTarget = Button(context).apply {
            text = "Open target"
            setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_view, 0, 0, 0)
            compoundDrawablePadding = dp(6)
            visibility = View.GONE
        }
        row.addView(
            openTarget,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(8), 0, 0)
            }
        )

        return row to Holder(badge, scope, title, meta, details, openTarget)
    }

    private fun openTarget(uri: String) {
        // runCatching catches anything thrown while parsing or launching, so a bad target can't
        // crash the list. ActivityNotFoundException gets its own message.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }.onFailure { throwable ->
            val message = if (throwable is ActivityNotFoundException) {
                "No app can open this target"
            } else {
                "Open failed: ${throwable.message}"
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // Picks the first target in order: explicit URL, dns= address, route gateway, any IPv4 address.
    private fun openableTarget(event: DeviceEvent): String? {
        val text = "${event.title} ${event.details}"
        URL_REGEX.find(text)?.value?.let { return it }

        prefixedIpv4(text, "dns")?.let { return "http://$it" }

        ROUTE_GATEWAY_REGEX.find(text)?.groups?.get(1)?.value?.let { return "http://$it" }
        IPV4_REGEX.find(text)?.value?.let { return "http://$it" }

        return null
    }

    private fun prefixedIpv4(text: String, key: String): String? {
        // The key is put into the pattern as it is, and matching ignores case. The value runs up
        // to the next comma. Only the first "key=" occurrence is examined, so if its value holds
        // no IPv4 the result is null and the caller moves on to the next rule.
        val value = Regex("$key=([^,]+)", RegexOption.IGNORE_CASE)
            .find(text)
            ?.groups
            ?.get(1)
            ?.value
            ?: return null
        return IPV4_REGEX.find(value)?.value
    }

    private fun badgeBackground(type: EventType): GradientDrawable {
        // A new drawable is made for each bind because the badge colour depends on the event type.
        return GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(typeColor(type))
        }
    }

    private fun typeColor(type: EventType): Int {
        // This when is an expression with no else branch, so the compiler requires a case for
        // every EventType constant.
        return when (type) {
            EventType.DEVICE_UNLOCK -> Color.rgb(17, 104, 86)
            EventType.APP_OPEN -> Color.rgb(33, 92, 138)
            EventType.FILE_ACTIVITY -> Color.rgb(125, 80, 23)
            EventType.NETWORK_CHANGE -> Color.rgb(91, 78, 146)
            EventType.SYSTEM_EVENT -> Color.rgb(85, 92, 99)
            EventType.APP_EVENT -> Color.rgb(46, 105, 119)
            EventType.PACKAGE_EVENT -> Color.rgb(143, 70, 70)
            EventType.POWER_EVENT -> Color.rgb(95, 111, 38)
            EventType.SERVICE_STATUS -> Color.rgb(77, 86, 105)
            EventType.PERMISSION_STATUS -> Color.rgb(156, 91, 41)
        }
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero. For example, 3 dp at density 1.5 gives 4.5, which becomes 4, and
        // 16 dp at density 2.75 gives exactly 44.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    private data class Holder(
        val badge: TextView,
        val scope: TextView,
        val title: TextView,
        val meta: TextView,
        val details: TextView,
        val openTarget: Button
    )

    companion object {
        private val URL_REGEX = Regex("https?://[^\\s,;|)]+", RegexOption.IGNORE_CASE)
        private val IPV4_REGEX = Regex("\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b")
        /**
         * Group 1 holds only the address that follows "via" and its whitespace.
         */
        private val ROUTE_GATEWAY_REGEX = Regex("via\\s+((?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d))")
    }
}
