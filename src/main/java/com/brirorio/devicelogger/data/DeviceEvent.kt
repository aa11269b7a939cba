/*
 * Immutable record of one logged event; timestamp defaults to construction time, isSimple to
 * type.simpleByDefault.
 */
package com.brirorio.devicelogger.data

data class DeviceEvent(
    val id: Long = 0,
    val timestampMillis: Long = System.currentTimeMillis(),
    val type: EventType,
    val source: String,
    val title: String,
    val details: String,
    val isSimple: Boolean = type.simpleByDefault,
)
