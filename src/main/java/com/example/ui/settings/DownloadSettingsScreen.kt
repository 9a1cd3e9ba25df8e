/*
 * Renders the download settings page: quality, where finished files go, the Wi-Fi rule, how many
 * downloads run at once, retries, subtitles and clean-up. Every value is written in the form
 * AnimeDownloadManager reads it: the location as "In-App" or "Downloads folder", subtitles as
 * "Off" or a language name, concurrency within 1..4 and retries within 0..5. A custom folder is
 * picked through the system folder picker; the app keeps a lasting grant on it and stores its
 * URI, and the manager copies each finished file there while the URI is not blank.
 */
package com.example.ui.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.repository.AnimeRepository

/** The NavHost hands over the repository and pops the back stack through [onBack]. */
@Composable
fun DownloadSettingsScreen(
    repository: AnimeRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is used only in the picker callback, to reach the content resolver.
    val context = LocalContext.current
    val settingsManager = repository.settingsManager
    // Seeding the flow with the manager's current snapshot lets the first frame show the stored
    // values instead of waiting for the repository flow to emit.
    val settings by repository.settings.collectAsState(initial = settingsManager.settings)

    // The picker returns null when the user backs out, which leaves the stored folder as it was.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Taking the grant before storing the URI keeps the folder writable after the app
            // restarts; a grant that is not taken lasts only as long as the current session.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The tree URI is stored as its string form, and copy() leaves every other setting
            // unchanged.
            settingsManager.update { it.copy(downloadCustomFolderUri = uri.toString()) }
        }
    }

    // Every row reads from the same settings snapshot, so each callback below sees the values as
    // they were when the page last redrew.
    SettingsScaffold(
        title = "Downloads",
        subtitle = "Quality, storage and offline behaviour",
        onBackClick = onBack,
        modifier = modifier
    ) {
        SettingsSection(title = "QUALITY & STORAGE") {
            // updateDownloadSettings takes quality, location and subtitles together, so the two
            // values not being changed are passed back from the snapshot. For example, tapping
            // 720p while location is "In-App" and subtitles are "Off" sends ("720p", "In-App",
            // "Off").
            SettingChoiceRow(
                title = "Download quality",
                selectedValue = settings.downloadQuality,
                options = listOf("1080p", "720p", "480p", "360p"),
                onOptionSelect = {
                    settingsManager.updateDownloadSettings(it, settings.downloadLocation, settings.downloadSubtitles)
                },
                description = "The stream variant closest to this, at or below it, is saved"
            )
            SettingsDivider()
            // The chip text is the stored value itself, so these two strings must match what the
            // manager compares against.
            SettingChoiceRow(
                title = "Save location",
                selectedValue = settings.downloadLocation,
                options = listOf("In-App", "Downloads folder"),
                onOptionSelect = {
                    settingsManager.updateDownloadSettings(settings.downloadQuality, it, settings.downloadSubtitles)
                },
                description = "Downloads folder also copies each finished episode to the public Movies folder"
            )
            SettingsDivider()
            // Launching with null opens the picker without a starting folder, and the subtitle
            // shows the raw URI string once one is stored.
            SettingActionRow(
                title = "Custom folder",
                subtitle = settings.downloadCustomFolderUri.ifBlank { "Not set: pick a folder to copy finished episodes into" },
                onClick = { folderPicker.launch(null) }
            )
            // The clear row only shows while a folder is stored.
            if (settings.downloadCustomFolderUri.isNotBlank()) {
                SettingsDivider()
                // Writing an empty string makes the URI blank, so on the next emission this row
                // disappears and the picker row shows its "Not set" text again.
                SettingActionRow(
                    title = "Clear custom folder",
                    subtitle = "Stop copying finished episodes into the picked folder",
                    destructive = true,
                    onClick = { settingsManager.update { it.copy(downloadCustomFolderUri = "") } }
                )
            }
            SettingsDivider()
            // The chosen label ("Auto", "MP4" or "TS") is stored exactly as shown on the chip.
            SettingChoiceRow(
                title = "File format",
                selectedValue = settings.downloadPreferredContainer,
                options = listOf("Auto", "MP4", "TS"),
                onOptionSelect = { c -> settingsManager.update { it.copy(downloadPreferredContainer = c) } },
                description = "Preferred container for downloaded files"
            )
            SettingsDivider()
            // This flag is stored apart from the save location, so the two can be switched
            // independently.
            SettingSwitchRow(
                title = "Export after finishing",
                subtitle = "Copy every finished episode to the public Movies folder",
                checked = settings.downloadExportAfterFinish,
                onCheckedChange = { v -> settingsManager.update { it.copy(downloadExportAfterFinish = v) } }
            )
        }

        SettingsSection(title = "NETWORK & QUEUE") {
            // This switch goes through its own dedicated update call rather than a copy() of the
            // whole settings object.
            SettingSwitchRow(
                title = "Wi-Fi only",
                subtitle = "Fail a download instead of using mobile data",
                checked = settings.wifiOnlyDownloads,
                onCheckedChange = { settingsManager.updateWifiOnlyDownloads(it) }
            )
            SettingsDivider()
            // Compose's steps counts the stops strictly between the ends. Over 1..4 there are
            // three gaps, so 2 inner stops give exactly the positions 1, 2, 3 and 4.
            IntSliderRow(
                title = "Downloads at once",
                subtitle = "How many episodes download at the same time",
                value = settings.downloadConcurrency,
                range = 1f..4f,
                suffix = "",
                steps = 2,
                onChange = { v -> settingsManager.update { it.copy(downloadConcurrency = v) } }
            )
            SettingsDivider()
            // Over 0..5, 4 inner stops give six positions, 0 through 5, so every whole retry count
            // can be reached.
            IntSliderRow(
                title = "Retries",
                subtitle = "Attempts after a failed download before it is marked failed",
                value = settings.downloadRetryCount,
                range = 0f..5f,
                suffix = "",
                steps = 4,
                onChange = { v -> settingsManager.update { it.copy(downloadRetryCount = v) } }
            )
            SettingsDivider()
            // Each drag movement writes a new rounded value straight to the settings, so passing
            // through 3 on the way to 5 briefly stores 3.
            IntSliderRow(
                title = "Download next episodes",
                subtitle = "After a download finishes, queue this many following episodes (0 = off)",
                value = settings.downloadAutoNextCount,
                range = 0f..5f,
                suffix = "",
                steps = 4,
                onChange = { v -> settingsManager.update { it.copy(downloadAutoNextCount = v) } }
            )
        }

        SettingsSection(title = "SUBTITLES & CLEAN-UP") {
            // The chosen language name, or "Off", is stored verbatim, so adding an option here
            // only works for names the download side understands.
            SettingChoiceRow(
                title = "Download subtitles",
                selectedValue = settings.downloadSubtitles,
                options = listOf("Off", "English", "Spanish", "French", "Portuguese", "German", "Arabic", "Japanese"),
                onOptionSelect = {
                    settingsManager.updateDownloadSettings(settings.downloadQuality, settings.downloadLocation, it)
                },
                description = "Save a subtitle file beside each episode for offline playback"
            )
            SettingsDivider()
            // Like every other row, this one redraws only when the stored flag comes back through
            // the settings flow.
            SettingSwitchRow(
                title = "Delete watched episodes",
                subtitle = "Remove a downloaded episode once you have finished watching it",
                checked = settings.downloadAutoDeleteWatched,
                onCheckedChange = { v -> settingsManager.update { it.copy(downloadAutoDeleteWatched = v) } }
            )
        }
    }
}
