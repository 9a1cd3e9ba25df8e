/*
 * Kept out of the build: these setters are called nowhere, repeat the gesture setters of
 * PlayerSettingsScreen.kt under other names, and write AppSettings fields that do not exist
 * (swipeSeekEnabled, swipeVolumeEnabled, swipeBrightnessEnabled, doubleTapSeekSeconds,
 * pinchToZoomEnabled).
 *
 * Builds the settings changes behind the player gesture controls. Each update function passes
 * SettingsManager.update a lambda that receives the current settings and returns a copy from the
 * matching with-helper. Each change therefore applies to whatever value update supplies, not to
 * settings captured earlier.
 */
package com.example.ui.settings

import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings

// This file holds part of the top-level functions of the settings screen. These functions
// copy AppSettings with a single flag or level changed and pass the copy to SettingsManager.update.

private fun withSwipeSeekEnabled(enabled: Boolean, s: AppSettings): AppSettings {
    // The copy keeps every other field of s, and s itself is left as it was.
    return s.copy(swipeSeekEnabled = enabled)
}

private fun updateSwipeVolumeEnabled(settingsManager: SettingsManager, enabled: Boolean): Unit {
    // Only swipeVolumeEnabled differs between current and the returned settings.
    settingsManager.update { current -> withSwipeVolumeEnabled(enabled, current) }
}

private fun withSwipeVolumeEnabled(enabled: Boolean, s: AppSettings): AppSettings {
    return s.copy(swipeVolumeEnabled = enabled)
}

private fun updateSwipeBrightnessEnabled(settingsManager: SettingsManager, enabled: Boolean): Unit {
    settingsManager.update { current -> withSwipeBrightnessEnabled(enabled, current) }
}

private fun withSwipeBrightnessEnabled(enabled: Boolean, s: AppSettings): AppSettings {
    return s.copy(swipeBrightnessEnabled = enabled)
}

private fun updateDoubleTapSeekEnabled(settingsManager: SettingsManager, enabled: Boolean): Unit {
    settingsManager.update { current -> withDoubleTapSeekEnabled(enabled, current) }
}

private fun withDoubleTapSeekEnabled(enabled: Boolean, s: AppSettings): AppSettings {
    return s.copy(doubleTapSeekEnabled = enabled)
}

private fun updateDoubleTapSeekSeconds(settingsManager: SettingsManager, value: Int): Unit {
    // The seconds value is passed on without a range check, so 0 or a negative number is stored as
    // given.
    settingsManager.update { current -> withDoubleTapSeekSeconds(value, current) }
}

private fun withDoubleTapSeekSeconds(value: Int, s: AppSettings): AppSettings {
    return s.copy(doubleTapSeekSeconds = value)
}

private fun updatePinchToZoomEnabled(settingsManager: SettingsManager, enabled: Boolean): Unit {
    // Setting pinch-to-zoom to its current value still goes through update and yields an equal
    // copy.
    settingsManager.update { current -> withPinchToZoomEnabled(enabled, current) }
}

private fun withPinchToZoomEnabled(enabled: Boolean, s: AppSettings): AppSettings {
    return s.copy(pinchToZoomEnabled = enabled)
}
