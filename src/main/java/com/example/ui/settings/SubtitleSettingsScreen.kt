/*
 * Renders the subtitle settings page and writes every change the user makes back through the
 * repository's settings manager. The page reads one settings snapshot from the repository flow,
 * and every row and the preview draw from that snapshot. Each row's callback calls update with a
 * copy that changes only its own field, so the page redraws only when the new value comes back
 * through the flow. The reset action either shows a confirmation dialog or runs doResetSubtitles
 * at once, depending on the user's confirmDestructiveActions setting. Colour and background names
 * are stored as strings and turned into colours by the two helpers at the end.
 */
package com.example.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlin.math.roundToInt

/**
 * Subtitle settings: language, appearance, position and timing, with a live preview of
 * the current subtitle style.
 */
@Composable
fun SubtitleSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read here during composition because the toast in doResetSubtitles needs a Context, and the
    // click lambdas that call it are not composable.
    val context = LocalContext.current
    // The initial value is read directly from the settings manager, so the first frame shows the
    // stored settings instead of waiting for the flow to emit.
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.settings)

    // A plus sign is added only for positive delays, because negative numbers already carry their
    // minus: 250 shows as "+250 ms", -250 as "-250 ms" and 0 as "0 ms".
    val delayLabel = if (settings.subtitleDelayMs > 0) {
        "+${settings.subtitleDelayMs} ms"
    } else {
        "${settings.subtitleDelayMs} ms"
    }

    SettingsScaffold(
        title = "Subtitles",
        subtitle = "Language, appearance and timing",
        onBackClick = onBackClick,
        modifier = modifier
    ) {
        SettingsSection(title = "PREVIEW") {
            // The black box is kept at a 16:9 shape so the subtitle placement looks the way it
            // would on a video frame.
            val previewAspect = 16f / 9f
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .aspectRatio(previewAspect)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black)
            ) {
                // Any position string other than Top or Middle, including an unknown one, falls
                // back to the bottom, the same as "Bottom".
                val alignment = when (settings.subtitlePosition) {
                    "Top" -> Alignment.TopCenter
                    "Middle" -> Alignment.Center
                    else -> Alignment.BottomCenter
                }
                Box(
                    modifier = Modifier
                        .align(alignment)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(subtitleBackgroundFor(settings.subtitleBackgroundColor))
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                ) {
                    // When subtitles are off, the sample text turns grey instead of the chosen
                    // colour, while size, weight, background and position still follow the
                    // settings.
                    Text(
                        text = "This is how your subtitles will look.",
                        color = if (settings.subtitlesEnabled) subtitleTextColorFor(settings.subtitleTextColor) else Color.Gray,
                        fontSize = settings.subtitleFontSizeSp.sp,
                        fontWeight = if (settings.subtitleBold) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        style = if (settings.subtitleOutline) {
                            // The outline is drawn as a blurred black shadow behind the glyphs
                            // rather than as a true stroke.
                            TextStyle(shadow = Shadow(color = Color.Black, blurRadius = 6f))
                        } else TextStyle.Default
                    )
                }
            }
            Text(
                text = when {
                    // This message replaces the normal caption only when subtitles are turned off.
                    !settings.subtitlesEnabled -> "Subtitles are currently turned off, so nothing will show in the player."
                    else -> "Preview uses your current size, colour, background, outline and position."
                },
                color = TextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 10.dp)
            )
        }

        SettingsSection(title = "LANGUAGE") {
            // Every row below follows the same pattern: it shows the field from the current
            // snapshot, and its callback stores a copy of the settings with only that one field
            // changed.
            SettingSwitchRow(
                title = "Show Subtitles",
                subtitle = "Turn subtitle tracks on in the player",
                checked = settings.subtitlesEnabled,
                onCheckedChange = { enabled ->
                    repository.settingsManager.update { it.copy(subtitlesEnabled = enabled) }
                }
            )
            SettingsDivider()
            // The chosen value is stored as the option's display string, so renaming an option
            // would change the value that is saved.
            SettingChoiceRow(
                title = "Default Subtitle Language",
                description = "Preferred language picked automatically when a stream offers it",
                selectedValue = settings.subtitleLanguage,
                options = listOf("English", "Spanish", "French", "Portuguese", "German", "Arabic", "Japanese"),
                onOptionSelect = { lang ->
                    repository.settingsManager.update { it.copy(subtitleLanguage = lang) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Look for Subtitles on the Server",
                subtitle = "Search the streaming server for its own subtitle tracks",
                checked = settings.subtitleFetchEnabled,
                onCheckedChange = { enabled ->
                    repository.settingsManager.update { it.copy(subtitleFetchEnabled = enabled) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Auto-Match Subtitle Language",
                subtitle = "Automatically pick the track that matches the selected language",
                checked = settings.subtitleAutoMatch,
                onCheckedChange = { enabled ->
                    repository.settingsManager.update { it.copy(subtitleAutoMatch = enabled) }
                }
            )
        }

        SettingsSection(title = "APPEARANCE") {
            // With a range of 10 to 30 and 19 steps, the slider stops at 21 whole values, one sp
            // apart. The stored value is rounded to an Int, so 15.6 is saved as 16.
            SettingSliderRow(
                title = "Subtitle Size",
                subtitle = "Text size of every subtitle line",
                value = settings.subtitleFontSizeSp.toFloat(),
                valueRange = 10f..30f,
                valueLabel = { "${it.roundToInt()} sp" },
                onValueChange = { v ->
                    repository.settingsManager.update { it.copy(subtitleFontSizeSp = v.roundToInt()) }
                },
                steps = 19
            )
            SettingsDivider()
            SettingChoiceRow(
                title = "Subtitle Colour",
                description = "Colour of the subtitle text",
                selectedValue = settings.subtitleTextColor,
                options = listOf("White", "Yellow", "Cyan", "Green"),
                onOptionSelect = { c ->
                    repository.settingsManager.update { it.copy(subtitleTextColor = c) }
                }
            )
            SettingsDivider()
            // These names are matched by subtitleBackgroundFor, and "None" or any name it does not
            // know draws no background at all.
            SettingChoiceRow(
                title = "Subtitle Background",
                description = "Backing pill behind the text so it stays readable",
                selectedValue = settings.subtitleBackgroundColor,
                options = listOf("None", "BlackSemi", "BlackSolid", "Black", "Grey"),
                onOptionSelect = { c ->
                    repository.settingsManager.update { it.copy(subtitleBackgroundColor = c) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Text Outline",
                subtitle = "Adds a shadow so subtitles stay readable on bright scenes",
                checked = settings.subtitleOutline,
                onCheckedChange = { v ->
                    repository.settingsManager.update { it.copy(subtitleOutline = v) }
                }
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Bold Text",
                subtitle = "Render subtitle text in bold",
                checked = settings.subtitleBold,
                onCheckedChange = { v ->
                    repository.settingsManager.update { it.copy(subtitleBold = v) }
                }
            )
        }

        SettingsSection(title = "POSITION AND TIMING") {
            // The options here must match the strings checked by the preview's alignment mapping,
            // or the preview falls back to the bottom.
            SettingChoiceRow(
                title = "Subtitle Position",
                description = "Where subtitles sit on the video",
                selectedValue = settings.subtitlePosition,
                options = listOf("Bottom", "Middle", "Top"),
                onOptionSelect = { pos ->
                    repository.settingsManager.update { it.copy(subtitlePosition = pos) }
                }
            )
            SettingsDivider()
            // A range of -3000 to 3000 with 59 steps gives 61 stops spaced 100 ms apart, for
            // example -3000, -2900, … 0 … 3000. The label applies the same plus-sign rule as
            // delayLabel to the rounded value.
            SettingSliderRow(
                title = "Subtitle Delay",
                subtitle = "Nudge subtitles earlier or later. Current value: $delayLabel",
                value = settings.subtitleDelayMs.toFloat(),
                valueRange = -3000f..3000f,
                valueLabel = { ms ->
                    val rounded = ms.roundToInt()
                    (if (rounded > 0) "+" else "") + "$rounded ms"
                },
                onValueChange = { v ->
                    repository.settingsManager.update { it.copy(subtitleDelayMs = v.roundToInt()) }
                },
                steps = 59
            )
        }

        // The dialog flag is remembered outside the RESET section so the dialog is composed at the
        // scaffold level, and it resets to false if the screen leaves composition.
        var showResetSubtitlesConfirmDialog by remember { mutableStateOf(false) }
        SettingsSection(title = "RESET") {
            SettingActionRow(
                title = "Reset Subtitle Settings",
                subtitle = "Restore language, appearance, position and timing defaults",
                destructive = true,
                onClick = {
                    if (settings.confirmDestructiveActions) {
                        // This only opens the dialog. The reset itself waits until the user
                        // confirms.
                        showResetSubtitlesConfirmDialog = true
                    } else {
                        // When confirmation is turned off, the reset happens immediately from the
                        // button.
                        doResetSubtitles(repository, context)
                    }
                }
            )
        }
        // Dismissing the dialog, pressing Cancel or pressing Reset all clear the flag. Reset
        // clears it before running the reset, so the dialog closes either way.
        if (showResetSubtitlesConfirmDialog) {
            AlertDialog(
                onDismissRequest = { showResetSubtitlesConfirmDialog = false },
                title = { Text("Reset subtitle settings?", fontWeight = FontWeight.Bold) },
                text = { Text("All subtitle settings will go back to their defaults.", fontSize = 14.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        showResetSubtitlesConfirmDialog = false
                        doResetSubtitles(repository, context)
                    }) { Text("Reset") }
                },
                dismissButton = {
                    TextButton(onClick = { showResetSubtitlesConfirmDialog = false }) {
                        Text("Cancel")
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }

        // About — informational only, no setting to change.
        Text(
            text = "Subtitle tracks appear when the selected server provides them.",
            color = TextPrimary,
            fontSize = 11.sp
        )
    }
}

/**
 * Restores all subtitle related settings to their defaults and confirms with a toast.
 */
private fun doResetSubtitles(
    repository: AnimeRepository,
    context: Context
) {
    // Writes one default value for each of these subtitle fields in a single call on the settings
    // manager. The server-fetch and auto-match switches are not among the arguments.
    repository.settingsManager.updateSubtitleSettings(
        enabled = true,
        language = "English",
        fontSizeSp = 16,
        textColor = "White",
        backgroundColor = "BlackSemi",
        outline = true,
        bold = false,
        position = "Bottom",
        delayMs = 0
    )
    // A short toast confirms the reset, since this path can run without any dialog.
    Toast.makeText(context, "Subtitle settings reset", Toast.LENGTH_SHORT).show()
}

/**
 * Maps a stored colour name to a display colour, and any name it does not know shows as white.
 */
private fun subtitleTextColorFor(name: String): Color = when (name) {
    "Yellow" -> Color(0xFFFFEB3B)
    "Cyan" -> Color(0xFF00E5FF)
    "Green" -> Color(0xFF69F0AE)
    else -> Color.White
}

/**
 * Maps a stored background name to a fill colour, and any other name, including "None", becomes
 * transparent so no pill shows behind the text.
 */
private fun subtitleBackgroundFor(name: String): Color = when (name) {
    "BlackSemi" -> Color(0xAA000000)
    "Grey" -> Color(0xAA444444)
    "Black" -> Color(0xE6000000)
    "BlackSolid" -> Color(0xFF000000)
    else -> Color.Transparent
}
