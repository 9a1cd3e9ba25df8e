/*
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

/**
 * Uses a dedicated SettingsManager method instead of update with a copy transform.
 */
fun saveShowSkipButtons43(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.updateShowSkipButtons(value)
}

fun saveIntSetting41(settingsManager: SettingsManager, value: Int) {
    // Passes a function of the settings that update supplies, so only enableAutoNext is replaced
    // in whatever value it hands over; the other fields carry through the copy unchanged.
    settingsManager.update { applyIntSetting40(value, it) }
}

fun applyBooleanSetting45(value: Boolean, s: AppSettings): AppSettings = s.copy(showSkipButtons = value)

fun saveBooleanSetting46(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting45(value, it) }
}

fun applyIntSetting48(value: Int, s: AppSettings): AppSettings = s.copy(skipStartSeconds = value)

fun saveIntSetting49(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { applyIntSetting48(value, it) }
}

fun applyIntSetting51(value: Int, s: AppSettings): AppSettings = s.copy(skipEndSeconds = value)

fun saveIntSetting52(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { applyIntSetting51(value, it) }
}

fun applyBooleanSetting54(value: Boolean, s: AppSettings): AppSettings = s.copy(preferSubFirst = value)

fun saveBooleanSetting55(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting54(value, it) }
}

fun applyBooleanSetting58(value: Boolean, s: AppSettings): AppSettings = s.copy(doubleTapSeekEnabled = value)

fun saveBooleanSetting59(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting58(value, it) }
}

/**
 * Like the show-skip-buttons save, this goes through a dedicated manager method rather than a copy
 * transform.
 */
fun saveSeekInterval61(settingsManager: SettingsManager, value: Int) {
    settingsManager.updateSeekInterval(value)
}

fun saveBooleanSetting64(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { applyBooleanSetting63(value, it) }
}

@Composable
fun PlayerSettingsContent(settingsManager: SettingsManager, settings: State<AppSettings>) {
    // Reading settings.value during composition subscribes this composable to the State, so a
    // saved change recomposes the switch with the new checked value.
    val doubleTap = settings.value.doubleTapSeekEnabled
    // Keyed on settingsManager, so the same lambda instance survives recompositions and is rebuilt
    // only when a different manager is passed in; the row gets a stable callback.
    val onDoubleTap = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting59(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Double Tap To Seek",
        subtitle = "Tap the left or right side of the video to jump backwards or forwards",
        checked = doubleTap,
        onCheckedChange = onDoubleTap
    )
    SettingsDivider()

    val seekInterval = settings.value.seekDurationSec
    val onSeekInterval = remember(settingsManager) {
        { seconds: Int -> saveSeekInterval61(settingsManager, seconds) }
    }
    // If IntSliderRow passes steps to a Compose Slider, where steps counts interior stops, 10
    // gives 12 positions 5 s apart: 5, 10, … 60.
    IntSliderRow(
        title = "Seek Step",
        subtitle = "How far a double tap or the skip buttons move",
        value = seekInterval,
        range = 5f..60f,
        suffix = "s",
        steps = 10,
        onChange = onSeekInterval
    )
    SettingsDivider()

    val gestureVolume = settings.value.gestureVolumeEnabled
    val onGestureVolume = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting64(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe For Volume",
        subtitle = "Slide your finger on the right side to change volume",
        checked = gestureVolume,
        onCheckedChange = onGestureVolume
    )
    SettingsDivider()

    val gestureBrightness = settings.value.gestureBrightnessEnabled
    val onGestureBrightness = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting67(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe For Brightness",
        subtitle = "Slide your finger on the left side to change screen brightness",
        checked = gestureBrightness,
        onCheckedChange = onGestureBrightness
    )
    SettingsDivider()

    val gestureHorizontal = settings.value.gestureHorizontalSeekEnabled
    val onGestureHorizontal = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting70(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe To Seek",
        subtitle = "Drag horizontally on the video to scrub through the episode",
        checked = gestureHorizontal,
        onCheckedChange = onGestureHorizontal
    )
    SettingsDivider()

    val singleTapControls = settings.value.singleTapTogglesControls
    val onSingleTapControls = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting73(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Tap To Show Controls",
        subtitle = "A single tap shows or hides the player controls",
        checked = singleTapControls,
        onCheckedChange = onSingleTapControls
    )
    SettingsDivider()

    val autoHide = settings.value.controlsAutoHideSec
    val onAutoHide = remember(settingsManager) {
        { seconds: Int -> saveIntSetting76(settingsManager, seconds) }
    }
    // Under the same reading of steps, 13 interior stops over 2..30 give 15 positions 2 s apart:
    // 2, 4, … 30.
    IntSliderRow(
        title = "Hide Controls After",
        subtitle = "How long the controls stay on screen while playing",
        value = autoHide,
        range = 2f..30f,
        suffix = "s",
        steps = 13,
        onChange = onAutoHide
    )
    SettingsDivider()

    val swipeOpensSettings = settings.value.swipeUpDownOpensSettings
    val onSwipeOpensSettings = remember(settingsManager) {
        { enabled: Boolean -> saveBooleanSetting79(settingsManager, enabled) }
    }
    // This is the last row, so no divider follows it; dividers only separate adjacent rows.
    SettingSwitchRow(
        title = "Vertical Swipe Opens Settings",
        subtitle = "Swipe up or down to open the quick player settings",
        checked = swipeOpensSettings,
        onCheckedChange = onSwipeOpensSettings
    )
}
