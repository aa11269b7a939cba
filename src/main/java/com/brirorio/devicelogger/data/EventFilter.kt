/*
 * Optional event filter criteria; every field is nullable and defaults to null.
 */
package com.brirorio.devicelogger.data

data class EventFilter(
    val simpleOnly: Boolean? = null,
    val type: EventType? = null,
    val query: String? = null,
    val fromTimestampMillis: Long? = null,
)
