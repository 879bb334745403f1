/*
 * Returns one random id per install. The first call makes a UUID, commits it synchronously to
 * private preferences and then returns it; later calls read it back. The function-level lock stops
 * two concurrent first calls in the process from making two different ids.
 */
package com.zenremex.voice.gate

import android.content.Context
import java.util.UUID

private const val PREFS_NAME = "agi_device"
private const val KEY_DEVICE_ID = "device_id"

/** A random id made on first use and kept for the life of this install. */
@Synchronized
fun readDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString(KEY_DEVICE_ID, id).commit()
    return id
}
