/*
 * Builds two groups of video player settings rows in Compose, a layout group and a lock group.
 * Each row reads its current value from the shared `settings` State and writes changes back
 * through `settingsManager.update`, which replaces `AppSettings` with a copy that changes exactly
 * one field. Because every row reads `settings.value` while composing, a stored change recomposes
 * the rows and shows the new value. No row keeps local state, so `settings` is the only source of
 * truth.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings

@Composable
fun PlayerSettingsLegacyLayoutRow(settingsManager: SettingsManager, onOpenLayoutPlayground: (() -> Unit)?, settings: State<AppSettings>) {

                // Reading `settings.value` here subscribes this composable to the State, so the
                // switch redraws once the update has been stored.
                val legacyLayout = settings.value.useLegacyPlayerLayout
                // The switch is controlled: it shows only the stored flag, and the `copy` in
                // `onCheckedChange` leaves every other setting untouched.
                SettingSwitchRow(
                    title = "Legacy Video Player Layout",
                    subtitle = "Switch back to the classic player layout with extra controls and center lock banner",
                    checked = legacyLayout,
                    onCheckedChange = { settingsManager.update { s -> s.copy(useLegacyPlayerLayout = it) } }
                )
            
                // The playground entry is only shown when a navigation target is provided
                if (onOpenLayoutPlayground != null) {
                    // The divider sits inside the null check, so the legacy switch has no trailing
                    // separator when there is no playground row below it.
                    SettingsDivider()
                    // The parameter is a `val` that was checked above, so Kotlin smart-casts it to
                    // a non-null `() -> Unit` and it can be passed straight to `onClick`.
                    SettingActionRow(
                        title = "Open Video Player Layout Playground",
                        subtitle = "Move controls, hide or show buttons, change colors and preview live",
                        onClick = onOpenLayoutPlayground
                    )
                }
            
}

@Composable
fun PlayerSettingsLockRows(settingsManager: SettingsManager, settings: State<AppSettings>) {

                // --- Lock ---------------------------------------------------

                val showLockButton = settings.value.lockButtonEnabled
                // Every other lock row is drawn whether or not this flag is on, so each one stays
                // editable on its own.
                SettingSwitchRow(
                    title = "Show Lock Button",
                    subtitle = "Adds a padlock that hides the controls and blocks accidental taps",
                    checked = showLockButton,
                    onCheckedChange = { settingsManager.update { s -> s.copy(lockButtonEnabled = it) } }
                )

                SettingsDivider()

                // `onCheckedChange` stores the picked option into `lockButtonSide` unchanged.
                val lockButtonSide = settings.value.lockButtonSide
                SettingChoiceRow(
                    title = "Lock Icon Position",
                    value = lockButtonSide,
                    options = listOf("Left", "Right"),
                    onCheckedChange = { settingsManager.update { s -> s.copy(lockButtonSide = it) } },
                    helper = "Position the unobtrusive lock button in the left or right letterbox margin"
                )

                SettingsDivider()

                // This flag and the delay below are separate fields; turning auto lock off does
                // not hide or reset the delay.
                val autoLock = settings.value.autoLockEnabled
                SettingSwitchRow(
                    title = "Lock Automatically",
                    subtitle = "Lock the screen on its own while you are watching",
                    checked = autoLock,
                    onCheckedChange = { settingsManager.update { s -> s.copy(autoLockEnabled = it) } }
                )

                SettingsDivider()

                val autoLockDelay = settings.value.autoLockDelaySec
                // The range covers 285 seconds; 18 steps between the ends give 19 gaps of 15 s, so
                // the stops are 15, 30, 45 … 300.
                IntSliderRow(
                    title = "Auto Lock After",
                    subtitle = "Idle time before the player locks itself",
                    value = autoLockDelay,
                    range = 15f..300f,
                    suffix = "s",
                    steps = 18,
                    onChange = {
                        settingsManager.update { s -> s.copy(autoLockDelaySec = it) }
                    }
                )

                SettingsDivider()

                // Stored on its own, so touches can stay active while the player is locked.
                val lockBlocksTouches = settings.value.lockBlocksTouches
                SettingSwitchRow(
                    title = "Lock Blocks Touches",
                    subtitle = "Ignore taps and swipes while locked so you cannot skip by accident",
                    checked = lockBlocksTouches,
                    onCheckedChange = { settingsManager.update { s -> s.copy(lockBlocksTouches = it) } }
                )

                SettingsDivider()

                // Written to `lockHapticFeedback`, a field separate from the touch-blocking flag
                // above.
                val lockHaptics = settings.value.lockHapticFeedback
                SettingSwitchRow(
                    title = "Vibrate On Lock",
                    subtitle = "Feel a pulse when the player is locked or unlocked",
                    checked = lockHaptics,
                    onCheckedChange = { settingsManager.update { s -> s.copy(lockHapticFeedback = it) } }
                )

                SettingsDivider()

                // Controls only whether the badge is visible while locked, and does not affect the
                // lock button itself.
                val showLockedBadge = settings.value.showLockedBadge
                SettingSwitchRow(
                    title = "Show Locked Indicator",
                    subtitle = "Keep a small lock badge visible while locked",
                    checked = showLockedBadge,
                    onCheckedChange = { settingsManager.update { s -> s.copy(showLockedBadge = it) } }
                )

                SettingsDivider()

                // Four choices are offered, and `onCheckedChange` writes the picked option into
                // `orientationLockMode`, the last field this group edits.
                val orientationLockMode = settings.value.orientationLockMode
                SettingChoiceRow(
                    title = "Rotation Lock",
                    value = orientationLockMode,
                    options = listOf("Auto", "Landscape", "Portrait", "Lock Current"),
                    onCheckedChange = {
                        settingsManager.update { s -> s.copy(orientationLockMode = it) }
                    },
                    helper = "Which way the player is allowed to turn"
                )

}
