/*
 * Builds the player settings page as a fixed sequence of titled sections inside SettingsScaffold.
 * The screen reads the settings flow as Compose state and passes that state, together with the
 * shared settings manager, into a content helper for each section. The state renders current
 * values and the manager is handed over for changes, so each emission of the flow
 * recomposes every section. The reset section and its confirmation dialog share one remembered
 * boolean: the section raises it, and the dialog's buttons receive it.
 */
package com.example.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.TextSecondary
import java.util.Locale

/**
 * The optional layout-playground callback is used only by the layout section, which receives it
 * unchanged, including when it is null.
 */
@Composable
fun PlayerSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    onOpenLayoutPlayground: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Read once during composition because CompositionLocal values are only available there; the
    // same context goes to both the reset section and the confirm handler.
    val context = LocalContext.current
    // The manager's current settings serve as the initial value, so the first frame shows real
    // values before the flow emits; each later emission replaces `settings` and recomposes every
    // section.
    val settings = repository.settings.collectAsState(initial = repository.settingsManager.settings)
    // One manager instance is shared by all sections, so every helper works against the same
    // settings store.
    val settingsManager = repository.settingsManager

    SettingsScaffold(
        title = "Player",
        subtitle = "Playback, gestures, lock and video output",
        onBackClick = onBackClick,
        modifier = modifier
    ) {
        // ═══════════════════════════ 1. STREAMING ═══════════════════════════
        SettingsSection(title = "STREAMING") {
            streamingContent(settings, settingsManager)
        }

        // ═══════════════════════════ 2. PLAYBACK BEHAVIOUR ═══════════════
        SettingsSection(title = "PLAYBACK BEHAVIOUR") {
            playbackBehaviourContent(settingsManager, settings)
        }

        // ═══════════════════════════ 3. GESTURES ═══════════════════════════
        SettingsSection(title = "GESTURES") {
            gesturesContent(settingsManager, settings)
        }

        // ═══════════════════════════ 4. HOLD TO SPEED ═════════════════════
        SettingsSection(title = "HOLD TO SPEED") {
            holdToSpeedContent(settingsManager, settings)
        }

        // ═══════════════════════════ 5. VIDEO OUTPUT ══════════════════════
        SettingsSection(title = "VIDEO OUTPUT") {
            videoOutputContent(settingsManager, settings)
        }

        // ═══════════════════════════ 6. PLAYER LAYOUT & CUSTOMIZATION ══════════
        SettingsSection(title = "PLAYER LAYOUT & CUSTOMIZATION") {
            playerLayoutContent(settingsManager, onOpenLayoutPlayground, settings)
        }

        // ═══════════════════════════ 7. PLAYER LOCK ═══════════════════════
        SettingsSection(title = "PLAYER LOCK") {
            playerLockContent(settingsManager, settings)
        }

        // ═══════════════════════════ 8. GOOGLE CAST ═══════════════════════
        SettingsSection(title = "GOOGLE CAST & SMART TV") {
            castContent(settingsManager, settings)
        }

        // ═══════════════════════════ 9. TRACKER SYNC ══════════════════════
        SettingsSection(title = "2-WAY TRACKER SYNC & SCROBBLER") {
            trackerSyncContent(settingsManager, settings)
        }

        // ═══════════════════════════ 10. DISCORD ═══════════════════════════
        SettingsSection(title = "DISCORD RICH PRESENCE") {
            discordContent(settingsManager, settings)
        }

        // ═══════════════════════════ 11. BACKGROUND AUDIO ═════════════════
        SettingsSection(title = "BACKGROUND AUDIO & PIP") {
            backgroundAudioContent(settingsManager, settings)
        }

        // ═══════════════════════════ 12. RESET ═════════════════════════════
        val showResetPlayerConfirmDialog = remember { mutableStateOf(false) }
        SettingsSection(title = "RESET") {
            // The MutableState is passed itself, not its value, so the reset section can set it to
            // true and open the dialog below.
            resetContent(settings, settingsManager, context, showResetPlayerConfirmDialog)
        }

        // The flag lives in `remember`, so it survives recomposition but not recreation of the
        // screen; while it is false the dialog is not composed at all.
        if (showResetPlayerConfirmDialog.value) {
            // Both dismissal paths, tapping outside and the dismiss button, receive the same flag,
            // so either can clear it and close the dialog.
            AlertDialog(
                onDismissRequest = {
                    onDismissResetDialog(showResetPlayerConfirmDialog)
                },
                title = {
                    Text("Reset player preferences?", fontWeight = FontWeight.Bold)
                },
                text = {
                    Text("Streaming, playback, gesture, video and lock settings will go back to their defaults.", fontSize = 14.sp)
                },
                confirmButton = {
                    ConfirmResetPlayerButton(settingsManager, context, showResetPlayerConfirmDialog)
                },
                dismissButton = {
                    dismissButtonContent(showResetPlayerConfirmDialog)
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }

        // The footer is placed after every section, so it always renders last on the page.
        Text(
            text = "Changes are saved the moment you make them.",
            color = TextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )

        // Adds 8dp of empty space after the footer so it does not sit flush against the bottom of
        // the scaffold content.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** Streaming sources as display label to stored server id. */
private val SERVER_OPTIONS = listOf(
    "Mega (Recommended)" to "mega",
    "AllAnime" to "allanime",
    "AniEmbed" to "aniembed",
    "Viduki" to "viduki",
    "Web Embed (Fallback)" to "embed"
)

/**
 * Sub/dub choices as display label to stored language value. Each pair is (label, stored code):
 * the code is matched for display, and the label is matched when the user selects.
 */
private val LANGUAGE_OPTIONS = listOf(
    "Sub (Original audio + subtitles)" to "sub",
    "Dub (English audio)" to "dub"
)

// ═══════════════════════════ 1. STREAMING ═══════════════════════════

// Builds the player settings rows (server, audio, quality, failover) and their update handlers.
@Composable
fun streamingContent(settings: State<AppSettings>, settingsManager: SettingsManager){
    // If the stored code matches no option, the raw code is shown instead, so an unknown value
    // still displays.
    val currentServer = SERVER_OPTIONS.find { it.second == settings.value.defaultServer }?.first ?: settings.value.defaultServer
    SettingChoiceRow("Default Server", currentServer, SERVER_OPTIONS.map { it.first }, { selected ->
        val sv = SERVER_OPTIONS.find { it.first == selected }?.second ?: settings.value.defaultServer
        settingsManager.update { it.copy(defaultServer = sv) }
    }, description = "Where episodes are streamed from when you press play")

    SettingsDivider()
    val currentLanguage = LANGUAGE_OPTIONS.find { it.second == settings.value.defaultLanguage }?.first ?: settings.value.defaultLanguage
    SettingChoiceRow("Default Audio", currentLanguage, LANGUAGE_OPTIONS.map { it.first }, { selected ->
        val lg = LANGUAGE_OPTIONS.find { it.first == selected }?.second ?: settings.value.defaultLanguage
        settingsManager.update { it.copy(defaultLanguage = lg) }
    }, description = "Prefer Japanese audio with subtitles, or the English dub")

    SettingsDivider()
    val currentQuality = settings.value.playbackQuality
    // Quality labels are stored as-is, with no code mapping.
    SettingChoiceRow("Playback Quality", currentQuality, listOf("Auto", "1080p", "720p", "480p", "360p"), { settingsManager.updatePlaybackQuality(it) }, description = "Auto adapts to your connection speed")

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

// ═══════════════════════════ 2. PLAYBACK BEHAVIOUR ═══════════════════════════

// Playback settings rows (autoplay, next episode, skip intro and outro, progress saving, resume prompt)
// and the handlers that write their changes.

@Composable
private fun playbackBehaviourContent(settingsManager: SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        title = "Start Playing Automatically",
        subtitle = "Begin playback as soon as the episode is ready",
        checked = currentSettings(settings).autoplay,
        onCheckedChange = settingsManager::updateAutoplay
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Autoplay Next Episode",
        subtitle = "Continue to the next episode when this one finishes",
        checked = currentSettings(settings).autoNextEpisode,
        onCheckedChange = settingsManager::updateAutoNext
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
        valueRange = 0.25f..3f,
        valueLabel = { String.format(Locale.US, "%.2fx", it) },
        onValueChange = settingsManager::updateDefaultSpeed,
        subtitle = "Speed used when an episode first starts",
        steps = 10
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Auto Skip Intro",
        subtitle = "Jump past the opening theme automatically",
        checked = currentSettings(settings).autoSkipIntro,
        onCheckedChange = settingsManager::updateAutoSkipIntro
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "Auto Skip Outro",
        subtitle = "Jump past the ending theme automatically",
        checked = currentSettings(settings).autoSkipOutro,
        onCheckedChange = settingsManager::updateAutoSkipOutro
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
        checked = currentSettings(settings).showSkipButtons,
        onCheckedChange = { v -> setShowSkipButtons(settingsManager, v) }
    )
    SettingsDivider()
    // Toggling this switch also shows or hides the interval slider below it, because the condition
    // under it reads the same field on the next composition.
    SettingSwitchRow(
        title = "Save Progress Every Second",
        subtitle = "Saves watch progress every single second to eliminate progress jumps",
        checked = currentSettings(settings).saveProgressEverySecond,
        onCheckedChange = { v -> setSaveProgressEverySecond(settingsManager, v) }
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
        checked = currentSettings(settings).resumePromptEnabled,
        onCheckedChange = { v -> setResumePromptEnabled(settingsManager, v) }
    )
}

/** The settings snapshot the State holds when this is called. */
private fun currentSettings(settings: State<AppSettings>): AppSettings = settings.value

fun withIntroSkipSeconds(value: Int, s: AppSettings): AppSettings = s.copy(introSkipSeconds = value)

fun withOutroSkipSeconds(value: Int, s: AppSettings): AppSettings = s.copy(outroSkipSeconds = value)

fun setOutroSkipSeconds(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { withOutroSkipSeconds(value, it) }
}

/**
 * Uses a dedicated SettingsManager method instead of update with a copy transform.
 */
fun setShowSkipButtons(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.updateShowSkipButtons(value)
}

private fun setSaveProgressEverySecond(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(saveProgressEverySecond = value) }
}

private fun setSaveProgressIntervalSec(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { it.copy(saveProgressIntervalSec = value) }
}

private fun setResumeThresholdSec(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { it.copy(resumeThresholdSec = value) }
}

private fun setResumePromptEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(resumePromptEnabled = value) }
}

// ═══════════════════════════ 3. GESTURES ═══════════════════════════

/**
 * Each apply helper returns a copy of the given settings with exactly one field replaced; each save
 * helper passes that copy step to SettingsManager.update as a transform, while the seek step goes
 * through its dedicated SettingsManager method.
 */
fun withDoubleTapSeekEnabled(value: Boolean, s: AppSettings): AppSettings = s.copy(doubleTapSeekEnabled = value)

fun setDoubleTapSeekEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { withDoubleTapSeekEnabled(value, it) }
}

/**
 * Like the show-skip-buttons save, this goes through a dedicated manager method rather than a copy
 * transform.
 */
fun setSeekInterval(settingsManager: SettingsManager, value: Int) {
    settingsManager.updateSeekInterval(value)
}

fun setGestureVolumeEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { withGestureVolumeEnabled(value, it) }
}

fun withGestureVolumeEnabled(value: Boolean, s: AppSettings): AppSettings = s.copy(gestureVolumeEnabled = value)

fun setGestureBrightnessEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(gestureBrightnessEnabled = value) }
}

fun setGestureHorizontalSeekEnabled(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(gestureHorizontalSeekEnabled = value) }
}

fun setSingleTapTogglesControls(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(singleTapTogglesControls = value) }
}

fun setControlsAutoHideSec(settingsManager: SettingsManager, value: Int) {
    settingsManager.update { it.copy(controlsAutoHideSec = value) }
}

fun setSwipeUpDownOpensSettings(settingsManager: SettingsManager, value: Boolean) {
    settingsManager.update { it.copy(swipeUpDownOpensSettings = value) }
}

@Composable
fun gesturesContent(settingsManager: SettingsManager, settings: State<AppSettings>) {
    // Reading settings.value during composition subscribes this composable to the State, so a
    // saved change recomposes the switch with the new checked value.
    val doubleTap = settings.value.doubleTapSeekEnabled
    // Keyed on settingsManager, so the same lambda instance survives recompositions and is rebuilt
    // only when a different manager is passed in; the row gets a stable callback.
    val onDoubleTap = remember(settingsManager) {
        { enabled: Boolean -> setDoubleTapSeekEnabled(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Double Tap To Seek",
        subtitle = "Tap the left or right side of the video to jump backwards or forwards",
        checked = doubleTap,
        onCheckedChange = onDoubleTap
    )
    SettingsDivider()

    val seekInterval = settings.value.seekDurationSec
    val onSeekInterval = remember(settingsManager) {
        { seconds: Int -> setSeekInterval(settingsManager, seconds) }
    }
    // If IntSliderRow passes steps to a Compose Slider, where steps counts interior stops, 10
    // gives 12 positions 5 s apart: 5, 10, … 60.
    IntSliderRow(
        title = "Seek Step",
        subtitle = "How far a double tap or the skip buttons move",
        value = seekInterval,
        range = 5f..60f,
        suffix = "s",
        steps = 10,
        onChange = onSeekInterval
    )
    SettingsDivider()

    val gestureVolume = settings.value.gestureVolumeEnabled
    val onGestureVolume = remember(settingsManager) {
        { enabled: Boolean -> setGestureVolumeEnabled(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe For Volume",
        subtitle = "Slide your finger on the right side to change volume",
        checked = gestureVolume,
        onCheckedChange = onGestureVolume
    )
    SettingsDivider()

    val gestureBrightness = settings.value.gestureBrightnessEnabled
    val onGestureBrightness = remember(settingsManager) {
        { enabled: Boolean -> setGestureBrightnessEnabled(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe For Brightness",
        subtitle = "Slide your finger on the left side to change screen brightness",
        checked = gestureBrightness,
        onCheckedChange = onGestureBrightness
    )
    SettingsDivider()

    val gestureHorizontal = settings.value.gestureHorizontalSeekEnabled
    val onGestureHorizontal = remember(settingsManager) {
        { enabled: Boolean -> setGestureHorizontalSeekEnabled(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Swipe To Seek",
        subtitle = "Drag horizontally on the video to scrub through the episode",
        checked = gestureHorizontal,
        onCheckedChange = onGestureHorizontal
    )
    SettingsDivider()

    val singleTapControls = settings.value.singleTapTogglesControls
    val onSingleTapControls = remember(settingsManager) {
        { enabled: Boolean -> setSingleTapTogglesControls(settingsManager, enabled) }
    }
    SettingSwitchRow(
        title = "Tap To Show Controls",
        subtitle = "A single tap shows or hides the player controls",
        checked = singleTapControls,
        onCheckedChange = onSingleTapControls
    )
    SettingsDivider()

    val autoHide = settings.value.controlsAutoHideSec
    val onAutoHide = remember(settingsManager) {
        { seconds: Int -> setControlsAutoHideSec(settingsManager, seconds) }
    }
    // Under the same reading of steps, 13 interior stops over 2..30 give 15 positions 2 s apart:
    // 2, 4, … 30.
    IntSliderRow(
        title = "Hide Controls After",
        subtitle = "How long the controls stay on screen while playing",
        value = autoHide,
        range = 2f..30f,
        suffix = "s",
        steps = 13,
        onChange = onAutoHide
    )
    SettingsDivider()

    val swipeOpensSettings = settings.value.swipeUpDownOpensSettings
    val onSwipeOpensSettings = remember(settingsManager) {
        { enabled: Boolean -> setSwipeUpDownOpensSettings(settingsManager, enabled) }
    }
    // This is the last row, so no divider follows it; dividers only separate adjacent rows.
    SettingSwitchRow(
        title = "Vertical Swipe Opens Settings",
        subtitle = "Swipe up or down to open the quick player settings",
        checked = swipeOpensSettings,
        onCheckedChange = onSwipeOpensSettings
    )
}

// ═══════════════════════════ 4. HOLD TO SPEED ═══════════════════════════

// Hold-to-speed settings of the player settings screen.
@Composable
fun holdToSpeedContent(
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
        selectedValue = currentSettings().holdToSpeedZone,
        options = listOf("Anywhere", "Left Half", "Right Half"),
        onOptionSelect = { zone ->
            settingsManager.update { it.copy(holdToSpeedZone = zone) }
        },
        description = "Where a long press speeds playback up"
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
        selectedValue = currentSettings().holdToSpeedBadgePosition,
        options = listOf("Top", "Center", "Bottom"),
        onOptionSelect = { position ->
            settingsManager.update { it.copy(holdToSpeedBadgePosition = position) }
        },
        description = "Where the speed indicator appears while holding"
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

private fun formatSlowMultiplier(value: Float): String {
    // Locale.US keeps a dot as the decimal separator whatever the device locale, and the format
    // rounds to two places, so 1.5f gives "1.50x" and 1.255f gives about "1.25x" or "1.26x"
    // depending on float rounding.
    return String.format(Locale.US, "%.2fx", value)
}

// ═══════════════════════════ 5. VIDEO OUTPUT ═══════════════════════════

// Rows for video fit, screen, background, picture-in-picture and loudness options.
@Composable
private fun videoOutputContent(
    settingsManager: SettingsManager,
    settings: State<AppSettings>
) {
    // The value is read from the State during composition, so a change to that State recomposes
    // the row with the new value.
    val videoFitMode = settingsOf(settings).videoFitMode
    val fitOptions = listOf("Fit", "Cover", "Stretch", "Zoom")
    // Keyed on settingsManager, the lambda is built once and reused across recompositions, and is
    // rebuilt only when a different manager is passed in.
    val onVideoFitChange = remember(settingsManager) {
        { mode: String -> settingsManager.update { it.copy(videoFitMode = mode) } }
    }
    SettingChoiceRow(
        title = "Video Fit",
        selectedValue = videoFitMode,
        options = fitOptions,
        onOptionSelect = onVideoFitChange,
        description = "Fit keeps the whole frame visible, Cover fills the screen"
    )

    SettingsDivider()

    // Each switch row repeats the same steps: read one field, remember a setter keyed on the
    // manager, then pass both to the row.
    val keepScreenOn = settingsOf(settings).keepScreenOn
    val onKeepScreenOnChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(keepScreenOn = value) } }
    }
    SettingSwitchRow(
        title = "Keep Screen On",
        subtitle = "Stop the screen from sleeping while you watch",
        checked = keepScreenOn,
        onCheckedChange = onKeepScreenOnChange
    )

    SettingsDivider()

    val backgroundPlayback = settingsOf(settings).backgroundPlayback
    val onBackgroundPlaybackChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(backgroundPlayback = value) } }
    }
    SettingSwitchRow(
        title = "Background Playback",
        subtitle = "Keep audio playing when you leave the app",
        checked = backgroundPlayback,
        onCheckedChange = onBackgroundPlaybackChange
    )

    SettingsDivider()

    val pipEnabled = settingsOf(settings).pipEnabled
    val onPipEnabledChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(pipEnabled = value) } }
    }
    SettingSwitchRow(
        title = "Picture In Picture",
        subtitle = "Keep watching in a small floating window",
        checked = pipEnabled,
        onCheckedChange = onPipEnabledChange
    )

    SettingsDivider()

    val loudnessNormalization = settingsOf(settings).loudnessNormalization
    val onLoudnessNormalizationChange = remember(settingsManager) {
        { value: Boolean -> settingsManager.update { it.copy(loudnessNormalization = value) } }
    }
    // The UI title differs from the field name, but the switch still writes loudnessNormalization.
    SettingSwitchRow(
        title = "Even Out Loud Volume",
        subtitle = "Reduce sudden loud moments, such as action scenes",
        checked = loudnessNormalization,
        onCheckedChange = onLoudnessNormalizationChange
    )
}

/** The settings snapshot the State holds when this is called. */
private fun settingsOf(settings: State<AppSettings>): AppSettings = settings.value

// ═══════════════════════════ 6. PLAYER LAYOUT & 7. PLAYER LOCK ═══════════════════════════

@Composable
fun playerLayoutContent(settingsManager: SettingsManager, onOpenLayoutPlayground: (() -> Unit)?, settings: State<AppSettings>) {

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
fun playerLockContent(settingsManager: SettingsManager, settings: State<AppSettings>) {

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
                    selectedValue = lockButtonSide,
                    options = listOf("Left", "Right"),
                    onOptionSelect = { settingsManager.update { s -> s.copy(lockButtonSide = it) } },
                    description = "Position the unobtrusive lock button in the left or right letterbox margin"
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
                    selectedValue = orientationLockMode,
                    options = listOf("Auto", "Landscape", "Portrait", "Lock Current"),
                    onOptionSelect = {
                        settingsManager.update { s -> s.copy(orientationLockMode = it) }
                    },
                    description = "Which way the player is allowed to turn"
                )

}

// ═══════════════════════════ 8.–10. CAST, TRACKER SYNC, DISCORD ═══════════════════════════

// Each helper returns a copy of the settings with a single field replaced.
private fun withChromecastEnabled(flag: Boolean, s: AppSettings): AppSettings = s.copy(chromecastEnabled = flag)
private fun withTrackerSyncEnabled(flag: Boolean, s: AppSettings): AppSettings = s.copy(trackerSyncEnabled = flag)
private fun withAutoScrobble(flag: Boolean, s: AppSettings): AppSettings = s.copy(autoScrobbleEnabled = flag)
private fun withScrobblePercent(percent: Int, s: AppSettings): AppSettings = s.copy(scrobbleCompletionPercent = percent)

/**
 * Each wrapper gives update a transform of the settings value s that update supplies, not of the
 * screen's State, so only the named field changes in whatever s is.
 */
private fun updateChromecastEnabled(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withChromecastEnabled(flag, s) } }
private fun updateTrackerSyncEnabled(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withTrackerSyncEnabled(flag, s) } }
private fun updateAutoScrobble(sm: com.example.data.local.SettingsManager, flag: Boolean) { sm.update { s -> withAutoScrobble(flag, s) } }
private fun updateScrobblePercent(sm: com.example.data.local.SettingsManager, percent: Int) { sm.update { s -> withScrobblePercent(percent, s) } }

/**
 * The switch shows chromecastEnabled, and each toggle sends the new boolean through
 * updateChromecastEnabled.
 */
@Composable
private fun castContent(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
    SettingSwitchRow(
        "Google Cast & Smart TV Streaming",
        "Stream video directly to Google TV, Chromecast, or Android TV. Completely disabled by default.",
        settings.value.chromecastEnabled
    ) { updateChromecastEnabled(sm, it) }
}

@Composable
private fun trackerSyncContent(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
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
private fun discordContent(sm: com.example.data.local.SettingsManager, settings: State<AppSettings>) {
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

// ═══════════════════════════ 11. BACKGROUND AUDIO & 12. RESET ═══════════════════════════

@Composable
private fun backgroundAudioContent(settingsManager: SettingsManager, settings: State<AppSettings>) {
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
private fun resetContent(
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
private fun dismissButtonContent(showResetDialog: MutableState<Boolean>) {
    TextButton(onClick = { showResetDialog.value = false }) {
        Text("Cancel")
    }
}

/** Closes the reset dialog without resetting anything. */
private fun onDismissResetDialog(showResetDialog: MutableState<Boolean>) {
    showResetDialog.value = false
}
