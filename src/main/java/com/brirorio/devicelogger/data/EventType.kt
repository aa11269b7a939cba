/*
 * Fixed event categories, each with a stored code, a display label and the isSimple value that log
 * uses when the caller gives none. fromCode turns stored codes back into entries.
 */
package com.brirorio.devicelogger.data

enum class EventType(val code: String, val label: String, val simpleByDefault: Boolean) {
    DEVICE_UNLOCK("DEVICE_UNLOCK", "Device unlock", true),
    APP_OPEN("APP_OPEN", "App opened", true),
    FILE_ACTIVITY("FILE_ACTIVITY", "File browsing", true),
    NETWORK_CHANGE("NETWORK_CHANGE", "Network", true),
    SYSTEM_EVENT("SYSTEM_EVENT", "System", false),
    APP_EVENT("APP_EVENT", "Application", false),
    PACKAGE_EVENT("PACKAGE_EVENT", "Package", false),
    POWER_EVENT("POWER_EVENT", "Power", false),
    SERVICE_STATUS("SERVICE_STATUS", "Service", false),
    PERMISSION_STATUS("PERMISSION_STATUS", "Permissions", false);

    companion object {
        fun fromCode(code: String): EventType {
            // An unknown or empty code, such as "FOO", maps to SYSTEM_EVENT instead of failing.
            return entries.firstOrNull { it.code == code } ?: SYSTEM_EVENT
        }
    }
}
