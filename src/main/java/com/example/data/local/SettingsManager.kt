/*
 * Keeps the app's settings as one AppSettings value, backed by a single JSON string in
 * SharedPreferences and exposed as a StateFlow so observers see every change. At construction the
 * stored JSON is decoded; if it is missing, blank or unreadable, the old one-key-per-setting
 * entries are read, combined with constructor defaults, and saved as JSON. Every write goes
 * through update or setAll, which write the JSON first and then publish the new value, so the flow
 * and storage stay in step. The reset helpers, reminder toggling and field setters are all built
 * on update, and import/export reuse the same adapter as storage.
 */
package com.example.data.local

import android.content.Context
import com.example.data.model.AppSettings
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thin persistence layer.
 *
 * Settings are stored as a single JSON blob under [KEY_JSON]. On construction we attempt to
 * read that blob directly. If no blob exists or it can't be parsed, we look for the legacy
 * per-field SharedPreferences (keys: `default_server`, `default_language`, `autoplay`,
 * etc.) and build an initial AppSettings from them, then persist.
 */
class SettingsManager(context: Context) {

    private companion object {
        /**
         * Changing this key leaves existing blobs unread, so the next launch falls back to the
         * legacy migration path.
         */
        const val KEY_JSON = "settings_json_v3"
    }

    /**
     * Both the JSON blob and the legacy per-field keys live in this one preferences file, which is
     * why migrateLegacy can read them from the same object.
     */
    private val prefs = context.getSharedPreferences("zenith_anime_prefs", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().build()
    /**
     * The same adapter is used for storage, export and import, so an exported string has the same
     * format as the stored blob.
     */
    private val adapter = moshi.adapter(AppSettings::class.java)

    /**
     * load() reads prefs and adapter, so those properties must stay declared above this line;
     * Kotlin runs property initializers in declaration order and would otherwise see them
     * uninitialized.
     */
    private val _settings = MutableStateFlow(load())
    val settingsFlow: StateFlow<AppSettings> = _settings.asStateFlow()

    /** The current snapshot, the same value [getSettings] returns. */
    @get:JvmName("settingsSnapshot")
    val settings: AppSettings get() = _settings.value

    /**
     * Returns the current snapshot without collecting the flow, for callers that need a one-off
     * read.
     */
    fun getSettings(): AppSettings = _settings.value

    // ---------------- load + legacy migration ----------------

    private fun load(): AppSettings {
        // A blank string is treated the same as a missing key and goes straight to migration.
        val raw = prefs.getString(KEY_JSON, null)
        if (!raw.isNullOrBlank()) {
            // Malformed JSON throws inside runCatching and becomes null; a decode that yields null
            // also falls through, so both cases reach migrateLegacy instead of crashing
            // construction.
            runCatching { adapter.fromJson(raw) }
                .getOrNull()
                ?.let { return it }
        }
        // No blob found OR parse failed -> migrate from legacy per-key prefs.
        return migrateLegacy()
    }

    /**
     * Fields without a legacy key are not named here and take the AppSettings constructor
     * defaults.
     */
    private fun migrateLegacy(): AppSettings {
        // The elvis fallbacks are needed because getString returns a nullable String, and each
        // repeats its own default; avatarPath alone may stay null.
        val migrated = AppSettings(
            defaultServer = prefs.getString("default_server", AppSettings().defaultServer)
                ?: AppSettings().defaultServer,
            defaultLanguage = prefs.getString("default_language", "sub")
                ?: "sub",
            autoplay = prefs.getBoolean("autoplay", true),
            autoSkipIntro = prefs.getBoolean("auto_skip_intro", false),
            autoNextEpisode = prefs.getBoolean("auto_next_episode", true),
            saveProgressIntervalSec = prefs.getInt("save_progress_interval", 1),
            defaultPlaybackSpeed = prefs.getFloat("default_playback_speed", 1.0f),
            username = prefs.getString("username", "ZenithWatcher")
                ?: "ZenithWatcher",
            avatarPath = prefs.getString("avatar_path", null),
            themeAccent = prefs.getString("theme_accent", "Emerald")
                ?: "Emerald",
            amoledMode = prefs.getBoolean("amoled_mode", false),
            incognitoMode = prefs.getBoolean("incognito_mode", false),
            seekDurationSec = prefs.getInt("seek_duration", 10),
            videoFitMode = prefs.getString("video_fit_mode", "Fit")
                ?: "Fit",
            adBlockEnabled = prefs.getBoolean("ad_block_enabled", true),
            airingNotifications = prefs.getBoolean("airing_notifications", true),
            wifiOnlyDownloads = prefs.getBoolean("wifi_only_downloads", false),
            showSkipButtons = prefs.getBoolean("show_skip_buttons", true),
            holdToSpeedMultiplier = prefs.getFloat("hold_to_speed_multiplier", 2.0f),
            holdToSpeedHaptic = prefs.getBoolean("hold_to_speed_haptic", true),
            playbackQuality = prefs.getString("playback_quality", "Auto")
                ?: "Auto",
            downloadQuality = prefs.getString("download_quality", "1080p")
                ?: "1080p",
            downloadLocation = prefs.getString("download_location", "In-App")
                ?: "In-App",
            downloadSubtitles = prefs.getString("download_subtitles", "English")
                ?: "English",
            reduceAnimations = prefs.getBoolean("reduce_animations", false),
            malUsername = prefs.getString("mal_username", "")
                ?: "",
            anilistUsername = prefs.getString("anilist_username", "")
                ?: "",
        )
        // Writing the blob here means the next load decodes it and skips migration; the legacy
        // keys themselves are left in the file.
        persist(migrated)
        return migrated
    }

    // ---------------- write helpers ----------------

    private fun persist(value: AppSettings) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // callers never block on I/O.
        prefs.edit().putString(KEY_JSON, adapter.toJson(value)).apply()
    }

    /** Atomic update: pass a lambda that returns a new AppSettings. */
    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) {
        // transform receives the latest published value under the lock, so two concurrent updates
        // cannot both start from the same old value and lose one change.
        val next = transform(_settings.value)
        // Persisting before publishing means that if encoding throws, the flow keeps its old value
        // and storage and flow do not diverge.
        persist(next)
        _settings.value = next
    }

    /**
     * Replaces every field at once with no merging; used by importJson.
     */
    @Synchronized
    fun setAll(value: AppSettings) {
        persist(value)
        _settings.value = value
    }

    /** Reset back to factory defaults and wipe persisted prefs. */
    @Synchronized
    fun resetSettings() {
        // Clearing removes the blob and every legacy key, so no older value can be migrated back
        // in later.
        prefs.edit().clear().apply()
        // The defaults blob is written right after the clear, so the next load decodes it rather
        // than taking the migration path.
        _settings.value = AppSettings()
        persist(_settings.value)
    }

    // ---------------- reset helpers + airing reminders ----------------

    fun resetPlayerPreferences() = update {
        // Only player, subtitle and playback fields are reset; theme, profile, download settings,
        // library options and airingReminderIds stay as they were.
        it.copy(
            defaultServer = AppSettings.DEFAULT.defaultServer,
            defaultLanguage = AppSettings.DEFAULT.defaultLanguage,
            playbackQuality = AppSettings.DEFAULT.playbackQuality,
            autoFailover = AppSettings.DEFAULT.autoFailover,
            failoverServerCount = AppSettings.DEFAULT.failoverServerCount,
            autoplay = AppSettings.DEFAULT.autoplay,
            autoNextEpisode = AppSettings.DEFAULT.autoNextEpisode,
            autoNextCountdownSec = AppSettings.DEFAULT.autoNextCountdownSec,
            defaultPlaybackSpeed = AppSettings.DEFAULT.defaultPlaybackSpeed,
            autoSkipIntro = AppSettings.DEFAULT.autoSkipIntro,
            autoSkipOutro = AppSettings.DEFAULT.autoSkipOutro,
            introSkipSeconds = AppSettings.DEFAULT.introSkipSeconds,
            outroSkipSeconds = AppSettings.DEFAULT.outroSkipSeconds,
            showSkipButtons = AppSettings.DEFAULT.showSkipButtons,
            saveProgressEverySecond = AppSettings.DEFAULT.saveProgressEverySecond,
            saveProgressIntervalSec = AppSettings.DEFAULT.saveProgressIntervalSec,
            resumeThresholdSec = AppSettings.DEFAULT.resumeThresholdSec,
            resumePromptEnabled = AppSettings.DEFAULT.resumePromptEnabled,
            doubleTapSeekEnabled = AppSettings.DEFAULT.doubleTapSeekEnabled,
            seekDurationSec = AppSettings.DEFAULT.seekDurationSec,
            gestureVolumeEnabled = AppSettings.DEFAULT.gestureVolumeEnabled,
            gestureBrightnessEnabled = AppSettings.DEFAULT.gestureBrightnessEnabled,
            gestureHorizontalSeekEnabled = AppSettings.DEFAULT.gestureHorizontalSeekEnabled,
            singleTapTogglesControls = AppSettings.DEFAULT.singleTapTogglesControls,
            controlsAutoHideSec = AppSettings.DEFAULT.controlsAutoHideSec,
            swipeUpDownOpensSettings = AppSettings.DEFAULT.swipeUpDownOpensSettings,
            holdToSpeedEnabled = AppSettings.DEFAULT.holdToSpeedEnabled,
            holdToSpeedMultiplier = AppSettings.DEFAULT.holdToSpeedMultiplier,
            holdToSpeedHaptic = AppSettings.DEFAULT.holdToSpeedHaptic,
            holdToSpeedShowBadge = AppSettings.DEFAULT.holdToSpeedShowBadge,
            holdToSpeedZone = AppSettings.DEFAULT.holdToSpeedZone,
            holdToSpeedSlowDown = AppSettings.DEFAULT.holdToSpeedSlowDown,
            holdToSpeedSlowMultiplier = AppSettings.DEFAULT.holdToSpeedSlowMultiplier,
            holdToSpeedRampUp = AppSettings.DEFAULT.holdToSpeedRampUp,
            holdToSpeedBadgePosition = AppSettings.DEFAULT.holdToSpeedBadgePosition,
            holdToSpeedKeepAfterRelease = AppSettings.DEFAULT.holdToSpeedKeepAfterRelease,
            videoFitMode = AppSettings.DEFAULT.videoFitMode,
            keepScreenOn = AppSettings.DEFAULT.keepScreenOn,
            backgroundPlayback = AppSettings.DEFAULT.backgroundPlayback,
            pipEnabled = AppSettings.DEFAULT.pipEnabled,
            loudnessNormalization = AppSettings.DEFAULT.loudnessNormalization,
            lockButtonEnabled = AppSettings.DEFAULT.lockButtonEnabled,
            autoLockEnabled = AppSettings.DEFAULT.autoLockEnabled,
            autoLockDelaySec = AppSettings.DEFAULT.autoLockDelaySec,
            lockBlocksTouches = AppSettings.DEFAULT.lockBlocksTouches,
            lockHapticFeedback = AppSettings.DEFAULT.lockHapticFeedback,
            orientationLockMode = AppSettings.DEFAULT.orientationLockMode,
            showLockedBadge = AppSettings.DEFAULT.showLockedBadge,
            lockButtonSide = AppSettings.DEFAULT.lockButtonSide,
            useLegacyPlayerLayout = AppSettings.DEFAULT.useLegacyPlayerLayout,
            playerTopBarOrder = AppSettings.DEFAULT.playerTopBarOrder,
            playerHiddenControls = AppSettings.DEFAULT.playerHiddenControls,
            playerTransportPosition = AppSettings.DEFAULT.playerTransportPosition,
            playerControlSize = AppSettings.DEFAULT.playerControlSize,
            playerAccentOverride = AppSettings.DEFAULT.playerAccentOverride,
            playerOverlayDimAlpha = AppSettings.DEFAULT.playerOverlayDimAlpha,
            playerSeekbarStyle = AppSettings.DEFAULT.playerSeekbarStyle,
            subtitlesEnabled = AppSettings.DEFAULT.subtitlesEnabled,
            subtitleLanguage = AppSettings.DEFAULT.subtitleLanguage,
            subtitleFetchEnabled = AppSettings.DEFAULT.subtitleFetchEnabled,
            subtitleAutoMatch = AppSettings.DEFAULT.subtitleAutoMatch,
            subtitleFontSizeSp = AppSettings.DEFAULT.subtitleFontSizeSp,
            subtitleTextColor = AppSettings.DEFAULT.subtitleTextColor,
            subtitleBackgroundColor = AppSettings.DEFAULT.subtitleBackgroundColor,
            subtitleOutline = AppSettings.DEFAULT.subtitleOutline,
            subtitleBold = AppSettings.DEFAULT.subtitleBold,
            subtitlePosition = AppSettings.DEFAULT.subtitlePosition,
            subtitleDelayMs = AppSettings.DEFAULT.subtitleDelayMs,
            audioOnlyBackgroundEnabled = AppSettings.DEFAULT.audioOnlyBackgroundEnabled
        )
    }

    /**
     * Resets only the layout-related player fields; useLegacyPlayerLayout is forced to false here
     * rather than copied from AppSettings.DEFAULT.
     */
    fun resetPlayerLayoutPlayground() = update {
        it.copy(
            lockButtonSide = AppSettings.DEFAULT.lockButtonSide,
            useLegacyPlayerLayout = false,
            playerTopBarOrder = AppSettings.DEFAULT.playerTopBarOrder,
            playerHiddenControls = AppSettings.DEFAULT.playerHiddenControls,
            playerTransportPosition = AppSettings.DEFAULT.playerTransportPosition,
            playerControlSize = AppSettings.DEFAULT.playerControlSize,
            playerAccentOverride = AppSettings.DEFAULT.playerAccentOverride,
            playerOverlayDimAlpha = AppSettings.DEFAULT.playerOverlayDimAlpha,
            playerSeekbarStyle = AppSettings.DEFAULT.playerSeekbarStyle
        )
    }

    /**
     * update is also synchronized on this instance; the monitor is reentrant, so the nested call
     * is fine and the read-toggle-write runs as one step.
     */
    @Synchronized
    fun toggleAiringReminder(animeId: String): Boolean {
        // Trimming means " 42 " and "42" refer to the same reminder.
        val trimmed = animeId.trim()
        // An empty id changes nothing and reports the reminder as off.
        if (trimmed.isEmpty()) return false
        // update runs its lambda synchronously, so this flag holds the new state by the time it is
        // returned.
        var isEnabled = false
        update { settings ->
            val currentIds = settings.airingReminderIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
            // Example: toggling "34" on {12, 34, 56} stores "12,56" and returns false; toggling
            // "78" stores "12,34,56,78" and returns true.
            if (currentIds.contains(trimmed)) {
                currentIds.remove(trimmed)
                isEnabled = false
            } else {
                currentIds.add(trimmed)
                isEnabled = true
            }
            // Rewriting the list also normalizes it, so stray spaces, empty entries and duplicates
            // are removed whenever any id is toggled.
            settings.copy(airingReminderIds = currentIds.joinToString(","))
        }
        return isEnabled
    }

    /**
     * Not synchronized, but it reads one StateFlow value, so it sees either the list before or
     * after a concurrent toggle.
     */
    fun hasAiringReminder(animeId: String): Boolean {
        val trimmed = animeId.trim()
        if (trimmed.isEmpty()) return false
        // For an empty list, split gives a single empty string, which never equals a non-empty
        // trimmed id, so the result is false.
        return _settings.value.airingReminderIds.split(",").any { it.trim() == trimmed }
    }

    // ---------------- Convenience setters ----------------

    fun updateThemeAccent(accent: String) = update { it.copy(themeAccent = accent) }
    /**
     * Each convenience setter below copies the current value with one or a few fields changed and
     * goes through update, so it persists and publishes in the same way.
     */
    fun updateDefaultServer(server: String) = update { it.copy(defaultServer = server) }
    fun updateDefaultLanguage(language: String) = update { it.copy(defaultLanguage = language) }
    fun updateAutoplay(enabled: Boolean) = update { it.copy(autoplay = enabled) }
    fun updateAutoSkipIntro(enabled: Boolean) = update { it.copy(autoSkipIntro = enabled) }
    fun updateAutoSkipOutro(enabled: Boolean) = update { it.copy(autoSkipOutro = enabled) }
    fun updateAutoNext(enabled: Boolean) = update { it.copy(autoNextEpisode = enabled) }
    fun updateSeekInterval(sec: Int) = update { it.copy(seekDurationSec = sec) }
    fun updateDefaultSpeed(speed: Float) = update { it.copy(defaultPlaybackSpeed = speed) }
    fun updateAmoledMode(enabled: Boolean) = update { it.copy(amoledMode = enabled) }
    fun updateIncognitoMode(enabled: Boolean) = update { it.copy(incognitoMode = enabled) }
    fun updateAiringNotifications(enabled: Boolean) = update { it.copy(airingNotifications = enabled) }
    fun updateWifiOnlyDownloads(enabled: Boolean) = update { it.copy(wifiOnlyDownloads = enabled) }
    fun updateShowSkipButtons(enabled: Boolean) = update { it.copy(showSkipButtons = enabled) }
    fun updatePlaybackQuality(quality: String) = update { it.copy(playbackQuality = quality) }
    fun updateReduceAnimations(enabled: Boolean) = update { it.copy(reduceAnimations = enabled) }
    fun updateMalUsername(username: String) = update { it.copy(malUsername = username) }
    fun updateAnilistUsername(username: String) = update { it.copy(anilistUsername = username) }
    /**
     * A null bio keeps the stored profileBio instead of clearing it, while the name is always
     * replaced.
     */
    fun updateProfile(name: String, bio: String? = null) = update { it.copy(username = name, profileBio = bio ?: it.profileBio) }
    /**
     * url defaults to an empty string, so calling this with only a path also resets
     * avatarUrl; updateAvatarPath leaves that field alone.
     */
    fun updateAvatar(path: String?, url: String = "") = update { it.copy(avatarPath = path, avatarUrl = url) }
    fun updateAvatarPath(path: String?) = update { it.copy(avatarPath = path) }
    fun updateHoldToSpeed(multiplier: Float, haptic: Boolean) = update { it.copy(holdToSpeedMultiplier = multiplier, holdToSpeedHaptic = haptic) }
    fun updateDownloadSettings(quality: String, location: String, subtitles: String) = 
        update { it.copy(downloadQuality = quality, downloadLocation = location, downloadSubtitles = subtitles) }
    /**
     * The blockTouches parameter is stored in lockBlocksTouches; no values are checked or clamped,
     * including autoLockDelaySec.
     */
    fun updateLockSettings(lockButtonEnabled: Boolean, autoLockEnabled: Boolean, autoLockDelaySec: Int, blockTouches: Boolean, orientationLockMode: String) = update { it.copy(lockButtonEnabled = lockButtonEnabled, autoLockEnabled = autoLockEnabled, autoLockDelaySec = autoLockDelaySec, lockBlocksTouches = blockTouches, orientationLockMode = orientationLockMode) }
    /**
     * All nine subtitle fields are replaced together, so callers must pass the current values for
     * any they do not mean to change.
     */
    fun updateSubtitleSettings(enabled: Boolean, language: String, fontSizeSp: Int, textColor: String, backgroundColor: String, outline: Boolean, bold: Boolean, position: String, delayMs: Int) = update { it.copy(subtitlesEnabled = enabled, subtitleLanguage = language, subtitleFontSizeSp = fontSizeSp, subtitleTextColor = textColor, subtitleBackgroundColor = backgroundColor, subtitleOutline = outline, subtitleBold = bold, subtitlePosition = position, subtitleDelayMs = delayMs) }
    fun updateLibrarySettings(continueWatchingOneCard: Boolean, continueWatchingLimit: Int, friendlySeasonLabels: Boolean, seasonLabelStyle: String) =
        update {
            it.copy(
                continueWatchingOneCard = continueWatchingOneCard,
                continueWatchingLimit = continueWatchingLimit,
                friendlySeasonLabels = friendlySeasonLabels,
                seasonLabelStyle = seasonLabelStyle
            )
        }

    // ---------------- Import / Export ----------------

    fun exportJson(): String = adapter.toJson(_settings.value)

    /**
     * Returns false for malformed JSON or a JSON null, and leaves the current settings unchanged
     * in both cases; on success the decoded value replaces everything through setAll.
     */
    fun importJson(json: String): Boolean = runCatching {
        adapter.fromJson(json)?.let { setAll(it); true } ?: false
    }.getOrDefault(false)
}
