/*
 * Renders the player settings as rows separated by dividers. Each row reads its current value from
 * the observed settings state and writes changes back through the settings manager. Server and
 * audio rows translate between display labels and stored codes.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings

/**
 * Each pair is (label, stored code): the code is matched for display, and the label is matched
 * when the user selects.
 */
private val LANGUAGE_OPTIONS = listOf("Sub (Original audio + subtitles)" to "sub", "Dub (English audio)" to "dub")

// Builds the player settings rows (server, audio, quality, failover) and their update handlers.
@Composable
fun PlayerSettingsContent(settings: State<AppSettings>, settingsManager: SettingsManager){
    // If the stored code matches no option, the raw code is shown instead, so an unknown value
    // still displays.
    val currentServer = SERVER_OPTIONS.find { it.second == settings.value.defaultServer }?.first ?: settings.value.defaultServer
    SettingChoiceRow("Default Server", currentServer, SERVER_OPTIONS.map { it.first }, { selected ->
        val sv = SERVER_OPTIONS.find { it.first == selected }?.second ?: settings.value.defaultServer
        settingsManager.update { it.copy(defaultServer = sv) }
    }, subtitle = "Where episodes are streamed from when you press play")

    SettingsDivider()
    val currentLanguage = LANGUAGE_OPTIONS.find { it.second == settings.value.defaultLanguage }?.first ?: settings.value.defaultLanguage
    SettingChoiceRow("Default Audio", currentLanguage, LANGUAGE_OPTIONS.map { it.first }, { selected ->
        val lg = LANGUAGE_OPTIONS.find { it.first == selected }?.second ?: settings.value.defaultLanguage
        settingsManager.update { it.copy(defaultLanguage = lg) }
    }, subtitle = "Prefer Japanese audio with subtitles, or the English dub")

    SettingsDivider()
    val currentQuality = settings.value.playbackQuality
    // Quality labels are stored as-is, with no code mapping.
    SettingChoiceRow("Playback Quality", currentQuality, listOf("Auto", "1080p", "720p", "480p", "360p"), { settingsManager.updatePlaybackQuality(it) }, subtitle = "Auto adapts to your connection speed")

    SettingsDivider()
    val autoFailover = settings.value.autoFailover
    SettingSwitchRow("Automatic Server Fallback", "Try the next server automatically when a stream fails", autoFailover, { settingsManager.update { s -> s.copy(autoFailover = it) } })

    SettingsDivider()
    val failoverCount = settings.value.failoverServerCount
    // The slider spans 1 to 5, and each chosen value is copied straight into failoverServerCount.
    IntSliderRow("Servers To Try", "How many alternative servers to attempt before giving up", failoverCount, 1f..5f, "", 3) {
        settingsManager.update { s -> s.copy(failoverServerCount = it) }
    }
}
