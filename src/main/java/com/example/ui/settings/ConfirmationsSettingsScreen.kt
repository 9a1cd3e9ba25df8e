/*
 * Renders a settings page with three switches for confirmation prompts. It reads current values
 * from the repository's settings flow and writes each change back through the settings manager.
 * Each switch shows one boolean field. When toggled, it copies the settings object with only that
 * field replaced, so the other fields keep their values.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.data.repository.AnimeRepository

@Composable
fun ConfirmationsSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts the state from the synchronous getSettings() snapshot, so the first frame shows
    // stored values before the flow emits; later emissions recompose the switches.
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.getSettings())

    SettingsScaffold(
        title = "Confirmations",
        subtitle = "Prompts shown before irreversible actions",
        onBackClick = onBackClick,
        modifier = modifier
    ) {
            SettingsSection(title = "CONFIRMATIONS & WARNINGS") {
                // Here `it` is the switch's new checked state; the inner lambda names the settings
                // `s` so `it` stays bound to that Boolean.
                SettingSwitchRow(
                    title = "Confirm destructive actions",
                    subtitle = "Ask before deletes, clears and resets",
                    checked = settings.confirmDestructiveActions,
                    onCheckedChange = { repository.settingsManager.update { s -> s.copy(confirmDestructiveActions = it) } }
                )
                SettingsDivider()
                SettingSwitchRow(
                    title = "Confirm before deleting downloads",
                    subtitle = "Warn when a delete would remove an unfinished download",
                    checked = settings.confirmBeforeDeletingDownloads,
                    onCheckedChange = { repository.settingsManager.update { s -> s.copy(confirmBeforeDeletingDownloads = it) } }
                )
                SettingsDivider()
                SettingSwitchRow(
                    title = "Warn before auto-deleting watched",
                    subtitle = "Tell me when a finished episode is removed automatically",
                    checked = settings.warnBeforeAutoDeletingWatched,
                    onCheckedChange = { repository.settingsManager.update { s -> s.copy(warnBeforeAutoDeletingWatched = it) } }
                )
            }
    }
}
