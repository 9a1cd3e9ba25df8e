/*
 * Kept out of the build: a second, thinner PlayerSettingsScreen with only the background-audio
 * and reset rows, read from a SettingsManager of its own rather than the repository's. Its rows
 * and dialog buttons stand in PlayerSettingsScreen.kt under the names that screen calls, and
 * IntSliderRow in SettingsComponents.kt.
 *
 * Renders player settings from a SettingsManager whose settings flow is collected into Compose
 * state, starting from a default AppSettings until the flow emits. A background-audio switch
 * writes its toggle back through SettingsManager.update. A reset row either resets player
 * preferences at once or, when destructive actions must be confirmed, sets a shared dialog flag
 * that the confirm and cancel buttons clear. Both reset paths end with the same short toast, and a
 * helper row maps whole-number settings onto a float slider.
 */
package com.example.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun PlayerSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    onOpenLayoutPlayground: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps one SettingsManager across recompositions instead of building a new one each
    // time the screen redraws.
    val settingsManager = remember { SettingsManager(context) }
    // AppSettings() is shown until the flow's first emission, so the rows can briefly reflect
    // default values.
    val settingsState = settingsManager.settingsFlow.collectAsState(AppSettings())
    // Owned here and passed to the row and both buttons so they all read and write the same flag.
    val showResetDialog = remember { mutableStateOf(false) }

    BackgroundAudioRow(settingsManager = settingsManager, settings = settingsState)
    ResetPlayerPreferencesRow(
        settings = settingsState,
        settingsManager = settingsManager,
        context = context,
        showResetDialog = showResetDialog
    )

    // The dialog exists only while the flag is true; tapping outside or Cancel sets it false,
    // which removes the dialog on the next recomposition.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            confirmButton = { ConfirmResetPlayerButton(settingsManager, context, showResetDialog) },
            dismissButton = { CancelResetPlayerButton(showResetDialog) }
        )
    }
}

@Composable
private fun BackgroundAudioRow(settingsManager: SettingsManager, settings: State<AppSettings>) {
    // Reading settings.value here subscribes this row to changes, so it recomposes when the stored
    // value changes.
    val ps = settings.value
    val enabled = ps.audioOnlyBackgroundEnabled
    SettingSwitchRow(
        title = "Background Audio Playback",
        subtitle = "Keep audio playing seamlessly when screen is turned off or app is minimized",
        checked = enabled,
        onCheckedChange = { settingsManager.update { s -> s.copy(audioOnlyBackgroundEnabled = it) } }
    )
}

@Composable
private fun ResetPlayerPreferencesRow(
    settings: State<AppSettings>,
    settingsManager: SettingsManager,
    context: Context,
    showResetDialog: MutableState<Boolean>
) {
    SettingActionRow(
        title = "Reset Player Preferences",
        subtitle = "Restores streaming, playback, gesture, video and lock settings to their defaults. Downloads, library and profile are kept.",
        destructive = true,
        onClick = {
            // Ask first when destructive actions need confirming
            if (settings.value.confirmDestructiveActions) {
                // Only opens the dialog; the reset itself waits for ConfirmResetPlayerButton.
                showResetDialog.value = true
            } else {
                // Without confirmation the reset runs straight from the click, with the same toast
                // as the dialog path.
                settingsManager.resetPlayerPreferences()
                Toast.makeText(context, "Player preferences reset", Toast.LENGTH_SHORT).show()
            }
        }
    )
}

@Composable
private fun ConfirmResetPlayerButton(settingsManager: SettingsManager, context: Context, showResetDialog: MutableState<Boolean>) {
    // Clears the flag first so the dialog closes, then resets and toasts exactly as the
    // unconfirmed path does.
    TextButton(
        onClick = {
            showResetDialog.value = false
            settingsManager.resetPlayerPreferences()
            Toast.makeText(context, "Player preferences reset", Toast.LENGTH_SHORT).show()
        }
    ) {
        Text("Reset")
    }
}

@Composable
private fun CancelResetPlayerButton(showResetDialog: MutableState<Boolean>) {
    TextButton(onClick = { showResetDialog.value = false }) {
        Text("Cancel")
    }
}

// Slider for whole-number settings; the slider's float value is rounded
@Composable
private fun IntSliderRow(
    title: String,
    subtitle: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    suffix: String,
    steps: Int,
    onChange: (Int) -> Unit
) {
    // A drag to 7.6 reports 8 to onChange and labels it as 8 followed by suffix; steps passes
    // straight through to fix the slider's discrete positions.
    SettingSliderRow(
        title = title,
        value = value.toFloat(),
        range = range,
        valueLabel = { "${it.roundToInt()}$suffix" },
        onValueChange = { onChange(it.roundToInt()) },
        subtitle = subtitle,
        steps = steps
    )
}
