/*
 * Kept out of the build: what PlayerSettingsScreen calls from this file now stands in
 * PlayerSettingsScreen.kt; the setters left here are called nowhere, and several write
 * AppSettings fields that do not exist (enableAutoSkip and enableAutoNext as Int,
 * skipStartSeconds, preferSubFirst).
 *
 * Maps player-screen preferences onto an immutable AppSettings and renders the rows that edit
 * them. Each apply helper returns a copy of the given settings with exactly one field replaced.
 * Each save helper passes that copy step to SettingsManager.update as a transform, while a few
 * settings go through dedicated SettingsManager methods instead. PlayerSettingsContent reads
 * current values from the State it receives and wires each row's callback to a save helper. A new
 * value reaches the screen only back through that State, never through local variables here.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings

/**
 * Pure helper: it builds a copy with one field changed and leaves the passed settings untouched,
 * so it can run inside update's transform.
 */
fun applyIntSetting38(value: Int, s: AppSettings): AppSettings = s.copy(enableAutoSkip = value)

fun applyIntSetting40(value: Int, s: AppSettings): AppSettings = s.copy(enableAutoNext = value)

fun saveIntSetting41(settingsManager: SettingsManager, value: Int) {
    // Passes a function of the settings that update supplies, so only enableAutoNext is replaced
    // in whatever value it hands over; the other fields carry through the copy unchanged.
    settingsManager.update { applyIntSetting40(value, it) }
}

fun applyBooleanSetting45(value: Boolean, s: AppSettings): AppSettings = s.copy(showSkipButtons = value)

fun saveBooleanSetting46(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting45(value, it) }
}

fun saveIntSetting49(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { withIntroSkipSeconds(value, it) }
}

fun applyBooleanSetting54(value: Boolean, s: AppSettings): AppSettings = s.copy(preferSubFirst = value)

fun saveBooleanSetting55(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting54(value, it) }
}
