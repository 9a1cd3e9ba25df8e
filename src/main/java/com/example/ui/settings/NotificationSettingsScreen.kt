/*
 * Renders the notification and privacy settings page as three sections of rows inside a settings
 * scaffold. It reads the current settings from the repository's settings stream. Every row writes
 * back through the settings manager's update, passing a copy of the settings with one field
 * changed. The rows keep no local state, so a change only shows once the stream emits a new value
 * after the update.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.data.repository.AnimeRepository
import kotlin.math.roundToInt

/**
 * The only state here comes from collecting the settings stream. The caller supplies the
 * repository and handles back navigation through onBackClick.
 */
@Composable
fun NotificationSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The initial value is read directly from the manager so the first composition has a settings
    // object to show before the stream emits.
    val s by repository.settings.collectAsState(initial = repository.settingsManager.settings)

    SettingsScaffold(
        title = "Notifications",
        subtitle = "New episodes and reminders",
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        SettingsSection(title = "ALERTS") {
            // Each switch receives the new checked state as it. The update lambda copies the
            // settings it is given as st rather than the captured s, so every other field keeps
            // the value held by the manager.
            SettingSwitchRow(
                title = "New episodes",
                subtitle = "Tell me when a new episode of a show in My List is out",
                checked = s.newEpisodeNotifications,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(newEpisodeNotifications = it) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Airing reminders",
                subtitle = "Tell me when a show I follow starts airing",
                checked = s.airingNotifications,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(airingNotifications = it) }
                }
            )
            SettingsDivider()
            // The slider works on floats while the setting is an Int: stored minutes are widened
            // for display and each change is rounded back, so a drag value of 14.6 is stored as
            // 15. The label rounds the same way, showing On time at 0 and 15 min before at 15.
            SettingSliderRow(
                title = "Remind me early",
                value = s.notificationLeadMinutes.toFloat(),
                valueRange = 0f..60f,
                valueLabel = {
                    val mins = it.roundToInt()
                    if (mins == 0) "On time" else "$mins min before"
                },
                onValueChange = {
                    repository.settingsManager.update { st -> st.copy(notificationLeadMinutes = it.roundToInt()) }
                },
                subtitle = "How long before an episode airs to send the reminder",
                // One step per minute across the 0..60 range
                steps = 59
            )
        }

        // These three switches are independent, so turning off download progress leaves the
        // finished and sound flags as they are.
        SettingsSection(title = "DOWNLOADS") {
            SettingSwitchRow(
                title = "Download progress",
                subtitle = "Show download progress in the notification shade",
                checked = s.downloadNotifications,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(downloadNotifications = it) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Download finished",
                subtitle = "Notify me when an episode finishes downloading",
                checked = s.downloadCompleteNotifications,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(downloadCompleteNotifications = it) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Sound",
                subtitle = "Play a sound when a download finishes",
                checked = s.downloadNotificationsSound,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(downloadNotificationsSound = it) }
                }
            )
        }

        // The privacy switches only store their flags; this screen does nothing else with them.
        SettingsSection(title = "PRIVACY") {
            SettingSwitchRow(
                title = "Hide from recent apps",
                subtitle = "Hide the app preview in the recent apps list",
                checked = s.hideFromRecents,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(hideFromRecents = it) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Block screenshots",
                subtitle = "Block screenshots and screen recording",
                checked = s.blockScreenshots,
                onCheckedChange = {
                    repository.settingsManager.update { st -> st.copy(blockScreenshots = it) }
                }
            )
        }
    }
}
