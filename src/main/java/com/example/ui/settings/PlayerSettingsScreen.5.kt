/*
 * Builds the player section of a settings screen, where each row shows one field of the current
 * AppSettings read from a State and writes changes back through SettingsManager.update. Every
 * change goes through update with a lambda that copies the current settings with a single field
 * replaced, so the other fields keep their values. The private update helpers follow the same
 * pattern outside composition.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import java.util.Locale

/**
 * Copy changes only autoPlayNext; every other field passes through from the settings that update
 * hands in.
 */
private fun updateAutoPlayNext(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(autoPlayNext = value) }
}

private fun speedLabel(value: Float): String {
    // Locale.US keeps a dot as the decimal separator whatever the device locale, and the format
    // rounds to two places, so 1.5f gives "1.50x" and 1.255f gives about "1.25x" or "1.26x"
    // depending on float rounding.
    return String.format(Locale.US, "%.2fx", value)
}

private fun updatePlaybackSpeed(settingsManager: SettingsManager, value: Float) {
    settingsManager.update { it.copy(playbackSpeed = value) }
}

private fun updateRememberPlaybackPosition(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(rememberPlaybackPosition = value) }
}

private fun updatePreferredAudioLanguage(settingsManager: SettingsManager, value: String) {
    settingsManager.update { it.copy(preferredAudioLanguage = value) }
}

private fun updateSubtitlesEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(subtitlesEnabled = value) }
}

// Rows for video fit, screen, background, picture-in-picture and loudness options.
@Composable
private fun PlayerSettingsRows(
    settingsManager: SettingsManager,
    settings: State<AppSettings>
) {
    // The value is read from the State during composition, so a change to that State recomposes
    // the row with the new value.
    val videoFitMode = settingsOf(settings).videoFitMode
    val fitOptions = listOf("Fit", "Cover", "Stretch", "Zoom")
    // Keyed on settingsManager, the lambda is built once and reused across recompositions, and is
    // rebuilt only when a different manager is passed in.
    val onVideoFitChange = remember(settingsManager) {
        { mode: String -> settingsManager.update { it.copy(videoFitMode = mode) } }
    }
    SettingChoiceRow(
        title = "Video Fit",
        selected = videoFitMode,
        options = fitOptions,
        onSelect = onVideoFitChange,
        helperText = "Fit keeps the whole frame visible, Cover fills the screen"
    )

    SettingsDivider()

    // Each switch row repeats the same steps: read one field, remember a setter keyed on the
    // manager, then pass both to the row.
    val keepScreenOn = settingsOf(settings).keepScreenOn
    val onKeepScreenOnChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(keepScreenOn = value) } }
    }
    SettingSwitchRow(
        title = "Keep Screen On",
        subtitle = "Stop the screen from sleeping while you watch",
        checked = keepScreenOn,
        onCheckedChange = onKeepScreenOnChange
    )

    SettingsDivider()

    val backgroundPlayback = settingsOf(settings).backgroundPlayback
    val onBackgroundPlaybackChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(backgroundPlayback = value) } }
    }
    SettingSwitchRow(
        title = "Background Playback",
        subtitle = "Keep audio playing when you leave the app",
        checked = backgroundPlayback,
        onCheckedChange = onBackgroundPlaybackChange
    )

    SettingsDivider()

    val pipEnabled = settingsOf(settings).pipEnabled
    val onPipEnabledChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(pipEnabled = value) } }
    }
    SettingSwitchRow(
        title = "Picture In Picture",
        subtitle = "Keep watching in a small floating window",
        checked = pipEnabled,
        onCheckedChange = onPipEnabledChange
    )

    SettingsDivider()

    val loudnessNormalization = settingsOf(settings).loudnessNormalization
    val onLoudnessNormalizationChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(loudnessNormalization = value) } }
    }
    // The UI title differs from the field name, but the switch still writes loudnessNormalization.
    SettingSwitchRow(
        title = "Even Out Loud Volume",
        subtitle = "Reduce sudden loud moments, such as action scenes",
        checked = loudnessNormalization,
        onCheckedChange = onLoudnessNormalizationChange
    )
}
