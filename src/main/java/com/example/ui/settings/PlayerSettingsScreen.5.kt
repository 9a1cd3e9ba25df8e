/*
 * Kept out of the build: what PlayerSettingsScreen calls from this file now stands in
 * PlayerSettingsScreen.kt; the setters left here are called nowhere, and several write
 * AppSettings fields that do not exist (autoPlayNext, playbackSpeed, rememberPlaybackPosition,
 * preferredAudioLanguage).
 *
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
