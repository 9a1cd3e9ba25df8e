/*
 * Shows the hold-to-speed options as rows separated by dividers. Each row reads its value from the
 * shared settings State and writes changes back through SettingsManager. Most rows copy one
 * AppSettings field through update. The hold-speed slider and the vibration switch instead call
 * updateHoldToSpeed, which takes the multiplier and the haptic flag together, so each of them
 * passes the other's current value unchanged. Reading settings.value during composition means a
 * change to the State recomposes the rows with fresh values.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import java.util.Locale

// Hold-to-speed settings of the player settings screen.
@Composable
fun HoldToSpeedSettings(
    settingsManager: SettingsManager,
    settings: State<AppSettings>
) {
    // Callbacks call this helper when they run, not when they are composed, so they read the
    // latest settings rather than a captured snapshot.
    fun currentSettings() = settings.value

    SettingSwitchRow(
        title = "Hold To Speed Up",
        subtitle = "Press and hold the video to play faster while your finger is down",
        checked = currentSettings().holdToSpeedEnabled,
        onCheckedChange = { enabled ->
            settingsManager.update { it.copy(holdToSpeedEnabled = enabled) }
        }
    )
    SettingsDivider()
    // If steps counts inner stops as Compose sliders do, ten steps split the 2.75-wide range into
    // eleven 0.25 intervals (1.25, 1.50 … 4.00). The US locale keeps the decimal point a dot in
    // the label.
    SettingSliderRow(
        title = "Hold Speed",
        value = currentSettings().holdToSpeedMultiplier,
        valueRange = 1.25f..4f,
        valueLabel = { String.format(Locale.US, "%.2fx", it) },
        onValueChange = { multiplier ->
            settingsManager.updateHoldToSpeed(
                multiplier = multiplier,
                haptic = currentSettings().holdToSpeedHaptic
            )
        },
        subtitle = "Playback speed while holding the screen",
        steps = 10
    )
    SettingsDivider()
    // The multiplier is reread here so that toggling vibration leaves the chosen hold speed as it
    // is.
    SettingSwitchRow(
        title = "Vibrate When Speeding Up",
        subtitle = "Confirm with a gentle vibration pulse when hold-to-speed activates",
        checked = currentSettings().holdToSpeedHaptic,
        onCheckedChange = { enabled ->
            settingsManager.updateHoldToSpeed(
                multiplier = currentSettings().holdToSpeedMultiplier,
                haptic = enabled
            )
        }
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Show Speed Badge",
        subtitle = "Display the current speed while you are holding",
        checked = currentSettings().holdToSpeedShowBadge,
        onCheckedChange = { enabled ->
            settingsManager.update { it.copy(holdToSpeedShowBadge = enabled) }
        }
    )
    SettingsDivider()
    // The selected choice is stored as given, so the stored zone value matches one of these three
    // entries.
    SettingChoiceRow(
        title = "Hold Zone",
        currentValue = currentSettings().holdToSpeedZone,
        choices = listOf("Anywhere", "Left Half", "Right Half"),
        onSelected = { zone ->
            settingsManager.update { it.copy(holdToSpeedZone = zone) }
        },
        subtitle = "Where a long press speeds playback up"
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Slow Down On The Other Half",
        subtitle = "Long press the opposite half of the video to play in slow motion instead",
        checked = currentSettings().holdToSpeedSlowDown,
        onCheckedChange = { enabled ->
            settingsManager.update { it.copy(holdToSpeedSlowDown = enabled) }
        }
    )
    SettingsDivider()
    // On the same reading of steps, fourteen inner stops split the 0.75-wide range into fifteen
    // 0.05 intervals, from 0.25 up to 1.00.
    SettingSliderRow(
        title = "Slow-Motion Speed",
        value = currentSettings().holdToSpeedSlowMultiplier,
        valueRange = 0.25f..1f,
        valueLabel = { formatSlowMultiplier(it) },
        onValueChange = { multiplier ->
            settingsManager.update {
                // copy replaces only the slow multiplier. Every other field keeps the value it had
                // in the settings passed to update.
                it.copy(holdToSpeedSlowMultiplier = multiplier)
            }
        },
        subtitle = "Playback speed while holding the slow-down half",
        steps = 14
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Ease Into The Speed",
        subtitle = "Ramp up instead of jumping straight to the multiplier",
        checked = currentSettings().holdToSpeedRampUp,
        onCheckedChange = { enabled ->
            settingsManager.update { it.copy(holdToSpeedRampUp = enabled) }
        }
    )
    SettingsDivider()
    // As with the hold zone, the position is stored as the chosen entry of this list.
    SettingChoiceRow(
        title = "Speed Badge Position",
        currentValue = currentSettings().holdToSpeedBadgePosition,
        choices = listOf("Top", "Center", "Bottom"),
        onSelected = { position ->
            settingsManager.update { it.copy(holdToSpeedBadgePosition = position) }
        },
        subtitle = "Where the speed indicator appears while holding"
    )
    SettingsDivider()
    // Like the other switches, this row writes only its own field.
    SettingSwitchRow(
        title = "Keep The Speed After Release",
        subtitle = "Stay at the held speed when you lift your finger",
        checked = currentSettings().holdToSpeedKeepAfterRelease,
        onCheckedChange = { enabled ->
            settingsManager.update { it.copy(holdToSpeedKeepAfterRelease = enabled) }
        }
    )
}
