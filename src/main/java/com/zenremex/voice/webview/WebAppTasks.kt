/*
 * Suspend helpers that the web screen runs for bundle updates and load failures. Each works on a
 * BundleManager. Where the page must change, a helper writes the new entry URL and bumps a reload
 * counter, and update events reach the page through the event bus.
 */
package com.zenremex.voice.webview

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Checks for a bundle update; its events reach the page through [bus]. */
internal suspend fun checkUpdateTask(manager: BundleManager, shellVersion: Int, bus: WebAppEventBus) {
    manager.checkForUpdate(shellVersion) { event, payload -> bus.emit(event, payload) }
}

/** Promotes a staged bundle; when it did, the page reloads on the new entry. */
internal suspend fun applyUpdateTask(
    manager: BundleManager,
    bus: WebAppEventBus,
    entryUrl: MutableState<String?>,
    reloadToken: MutableIntState,
) {
    if (manager.applyStagedNow()) {
        entryUrl.value = manager.entryUrl()
        // Bumping the token forces a reload even when entryUrl is set to the same string as
        // before, a case that a value change alone would not signal.
        reloadToken.intValue += 1
    }
}

/** Runs after prepare() at each start: logs the bundle in use and checks for an update. */
internal suspend fun reportBundle(manager: BundleManager, shellVersion: Int, bus: WebAppEventBus) {
    Log.i("WebAppScreen", "bundle ${manager.currentVersion} on shell $shellVersion")
    checkUpdateTask(manager, shellVersion, bus)
}

/** Rolls back after a main-frame error and reloads; with no usable bundle left, shows the failure. */
internal suspend fun reloadAfterError(
    manager: BundleManager,
    entryUrl: MutableState<String?>,
    reloadToken: MutableIntState,
    loadFailed: MutableState<Boolean>,
) {
    // The failure screen shows only when rollback finds nothing to go back to and the current
    // bundle is not usable either. If rollback fails but the current bundle is still usable, that
    // bundle is reloaded.
    if (!manager.rollback() && !manager.isUsable(manager.currentDir)) {
        loadFailed.value = true
        return
    }
    entryUrl.value = manager.entryUrl()
    reloadToken.intValue += 1
}
