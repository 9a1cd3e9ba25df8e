/*
 * Kept out of the build: what PlayerSettingsScreen calls from this file now stands in
 * PlayerSettingsScreen.kt; the setters left here are called nowhere, and several write
 * AppSettings fields that do not exist (pipAutoEnter, lockControls, hideLogo,
 * customSkipIntroLabel).
 *
 * Shows player settings rows for Cast, tracker sync and Discord presence, each reading its value
 * from the AppSettings held in a Compose State. Every toggle or edit passes its new value to
 * SettingsManager.update with a lambda that copies the settings with one field replaced. The rows
 * never write to the State directly. Dependent rows appear only while their parent switch in the
 * same State is on.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.model.AppSettings

// Each helper returns a copy of the settings with a single field replaced.
private fun withFlagOne(flag: Boolean, s: AppSettings): AppSettings = s.copy(pipAutoEnter = flag)
private fun withFlagTwo(flag: Boolean, s: AppSettings): AppSettings = s.copy(lockControls = flag)
private fun withFlagThree(flag: Boolean, s: AppSettings): AppSettings = s.copy(hideLogo = flag)
private fun withText(value: String, s: AppSettings): AppSettings = s.copy(customSkipIntroLabel = value)

/**
 * Each wrapper gives update a transform of the settings value s that update supplies, not of the
 * screen's State, so only the named field changes in whatever s is.
 */
private fun updateFlagTwo(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withFlagTwo(flag, s) } }
private fun updateFlagThree(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withFlagThree(flag, s) } }
private fun updateText(sm: com.example.data.local.SettingsManager, value: String) { sm.update { s -> withText(value, s) } }
