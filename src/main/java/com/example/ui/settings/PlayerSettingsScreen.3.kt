/*
 * Builds the playback section of the settings screen as a column of switch and slider rows
 * separated by dividers. Each row reads its value from currentSettings(settings) and sends changes
 * to SettingsManager, either through its dedicated update methods, through update with a lambda
 * that edits the current AppSettings, or through file-level setter helpers. Because the values are
 * read from a Compose State, a saved change recomposes the rows with the new values.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import java.util.Locale

// Playback settings rows (autoplay, next episode, skip intro and outro, progress saving, resume prompt)
// and the handlers that write their changes.

@Composable
private fun PlayerSettingsItems(settingsManager: SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        title = "Start Playing Automatically",
        subtitle = "Begin playback as soon as the episode is ready",
        value = currentSettings(settings).autoplay,
        onValueChange = settingsManager::updateAutoplay
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Autoplay Next Episode",
        subtitle = "Continue to the next episode when this one finishes",
        value = currentSettings(settings).autoNextEpisode,
        onValueChange = settingsManager::updateAutoNext
    )
    SettingsDivider()
    // The countdown is edited through update with copy, so only autoNextCountdownSec changes and
    // every other setting is carried over from the current AppSettings.
    IntSliderRow(
        title = "Next Episode Countdown",
        subtitle = "Seconds to wait before the next episode starts",
        value = currentSettings(settings).autoNextCountdownSec,
        range = 3f..30f,
        suffix = "s",
        steps = 8,
        onChange = { v -> settingsManager.update { it.copy(autoNextCountdownSec = v) } }
    )
    SettingsDivider()
    // formatValue pins Locale.US so the label always uses a dot as the decimal separator, for
    // example 1.5 becomes "1.50x" rather than "1,50x" on devices with a comma locale.
    SettingSliderRow(
        title = "Default Playback Speed",
        value = currentSettings(settings).defaultPlaybackSpeed,
        range = 0.25f..3f,
        formatValue = { String.format(Locale.US, "%.2fx", it) },
        onValueChange = settingsManager::updateDefaultSpeed,
        subtitle = "Speed used when an episode first starts",
        steps = 10
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Auto Skip Intro",
        subtitle = "Jump past the opening theme automatically",
        value = currentSettings(settings).autoSkipIntro,
        onValueChange = settingsManager::updateAutoSkipIntro
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Auto Skip Outro",
        subtitle = "Jump past the ending theme automatically",
        value = currentSettings(settings).autoSkipOutro,
        onValueChange = settingsManager::updateAutoSkipOutro
    )
    SettingsDivider()
    // The new intro length is derived from the current settings by withIntroSkipSeconds inside
    // update, not by a direct copy of one field.
    IntSliderRow(
        title = "Intro Length",
        subtitle = "How far into the episode the opening theme ends",
        value = currentSettings(settings).introSkipSeconds,
        range = 15f..180f,
        suffix = "s",
        steps = 10,
        onChange = { v -> settingsManager.update { withIntroSkipSeconds(v, it) } }
    )
    SettingsDivider()
    // Outro length shares the 15 to 180 second range with the intro slider.
    IntSliderRow(
        title = "Outro Length",
        subtitle = "How long before the end the credits begin",
        value = currentSettings(settings).outroSkipSeconds,
        range = 15f..180f,
        suffix = "s",
        steps = 10,
        onChange = { v -> setOutroSkipSeconds(settingsManager, v) }
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Show Skip Buttons",
        subtitle = "Display intro and outro skip buttons in the player",
        value = currentSettings(settings).showSkipButtons,
        onValueChange = { v -> setShowSkipButtons(settingsManager, v) }
    )
    SettingsDivider()
    // Toggling this switch also shows or hides the interval slider below it, because the condition
    // under it reads the same field on the next composition.
    SettingSwitchRow(
        title = "Save Progress Every Second",
        subtitle = "Saves watch progress every single second to eliminate progress jumps",
        value = currentSettings(settings).saveProgressEverySecond,
        onValueChange = { v -> setSaveProgressEverySecond(settingsManager, v) }
    )
    // The interval only applies when progress is not saved every second
    if (!currentSettings(settings).saveProgressEverySecond) {
        // The divider sits inside the condition, so hiding the interval slider removes its divider
        // as well and leaves a single divider between the neighbouring rows.
        SettingsDivider()
        IntSliderRow(
            title = "Save Progress Interval",
            subtitle = "How often your watch position is stored in database",
            value = currentSettings(settings).saveProgressIntervalSec,
            range = 1f..60f,
            suffix = "s",
            steps = 11,
            onChange = { v -> setSaveProgressIntervalSec(settingsManager, v) }
        )
    }
    SettingsDivider()
    // The threshold ranges from 5 to 120 seconds.
    IntSliderRow(
        title = "Resume Threshold",
        subtitle = "Ignore resume points shorter than this",
        value = currentSettings(settings).resumeThresholdSec,
        range = 5f..120f,
        suffix = "s",
        steps = 22,
        onChange = { v -> setResumeThresholdSec(settingsManager, v) }
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Ask Before Resuming",
        subtitle = "Offer to continue where you left off instead of jumping straight in",
        value = currentSettings(settings).resumePromptEnabled,
        onValueChange = { v -> setResumePromptEnabled(settingsManager, v) }
    )
}
