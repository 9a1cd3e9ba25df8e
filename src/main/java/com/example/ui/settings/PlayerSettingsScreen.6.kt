/*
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
private fun withChromecastEnabled(flag: Boolean, s: AppSettings): AppSettings = s.copy(chromecastEnabled = flag)
private fun withTrackerSyncEnabled(flag: Boolean, s: AppSettings): AppSettings = s.copy(trackerSyncEnabled = flag)
private fun withAutoScrobble(flag: Boolean, s: AppSettings): AppSettings = s.copy(autoScrobbleEnabled = flag)
private fun withScrobblePercent(percent: Int, s: AppSettings): AppSettings = s.copy(scrobbleCompletionPercent = percent)

/**
 * Each wrapper gives update a transform of the settings value s that update supplies, not of the
 * screen's State, so only the named field changes in whatever s is.
 */
private fun updateFlagTwo(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withFlagTwo(flag, s) } }
private fun updateFlagThree(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withFlagThree(flag, s) } }
private fun updateText(sm: com.example.data.local.SettingsManager, value: String) { sm.update { s -> withText(value, s) } }
private fun updateChromecastEnabled(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withChromecastEnabled(flag, s) } }
private fun updateTrackerSyncEnabled(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withTrackerSyncEnabled(flag, s) } }
private fun updateAutoScrobble(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withAutoScrobble(flag, s) } }
private fun updateScrobblePercent(sm: com.example.data.local.SettingsManager, percent: Int) { sm.update { s -> withScrobblePercent(percent, s) } }

/**
 * The switch shows chromecastEnabled, and each toggle sends the new boolean through
 * updateChromecastEnabled.
 */
@Composable
private fun ChromecastSetting(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        "Google Cast & Smart TV Streaming",
        "Stream video directly to Google TV, Chromecast, or Android TV. Completely disabled by default.",
        settings.value.chromecastEnabled
    ) { updateChromecastEnabled(sm, it) }
}

@Composable
private fun TrackerSyncSetting(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        "Enable 2-Way Tracker Sync",
        "Synchronize watching progress and status with AniList / MAL. Disabled by default.",
        settings.value.trackerSyncEnabled
    ) { updateTrackerSyncEnabled(sm, it) }

    // The auto-scrobble and threshold rows render only while sync is on. Turning sync off hides
    // them without resetting autoScrobbleEnabled or scrobbleCompletionPercent, so both keep their
    // values when sync is turned back on.
    if (settings.value.trackerSyncEnabled) {
        SettingsDivider()
        SettingSwitchRow(
            "Auto-Scrobble Watched Episodes",
            "Automatically update online anime list when episode reaches completion threshold",
            settings.value.autoScrobbleEnabled
        ) { updateAutoScrobble(sm, it) }

        SettingsDivider()
        // If steps counts interior stops as Compose's Slider does, 4 steps split 70–95 into five
        // intervals of 5, giving 70, 75, 80, 85, 90 and 95.
        IntSliderRow(
            "Scrobble Threshold",
            "Percentage of episode watched before triggering auto-scrobble",
            settings.value.scrobbleCompletionPercent,
            range = 70f..95f,
            suffix = "%",
            steps = 4
        ) { updateScrobblePercent(sm, it) }
    }
}

@Composable
private fun DiscordRpcSetting(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        "Discord Rich Presence",
        "Broadcast currently watching anime and remaining time to Discord webhook",
        settings.value.discordRpcEnabled
    ) { sm.update { s -> s.copy(discordRpcEnabled = it) } }

    // The webhook field shows only while presence is enabled. Each text change sends the whole
    // current string to update, and disabling presence leaves discordWebhookUrl as it was.
    if (settings.value.discordRpcEnabled) {
        SettingsDivider()
        SettingTextRow(
            "Discord Webhook URL",
            settings.value.discordWebhookUrl,
            placeholder = "https://discord.com/api/webhooks/...",
            subtitle = "Webhook endpoint for playback activity notifications",
            onChange = { sm.update { s -> s.copy(discordWebhookUrl = it) } }
        )
    }
}
