package com.brirorio.devicelogger

import com.brirorio.devicelogger.data.EventRepository
import org.robolectric.RuntimeEnvironment

/** Robolectric makes a new application for every test, so the process-wide repository is dropped first. */
fun freshRepository(): EventRepository {
    // This clears the static field "instance" so getInstance builds a repository on this test's
    // application.
    EventRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return EventRepository.getInstance(RuntimeEnvironment.getApplication())
}
