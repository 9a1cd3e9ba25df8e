/*
 * Holds every user preference as one immutable value, with a default for each field, so a fresh
 * install needs no setup step. Moshi turns it to and from JSON. A change is made by calling copy()
 * with the fields to alter, which leaves the old instance untouched. Choice settings such as fit
 * mode, sort order or lock side are plain strings compared by their text, and list settings such
 * as hidden controls, top-bar order and reminder IDs are comma-separated strings. Nothing here
 * checks ranges or allowed values, so code that reads a field must handle any stored string or
 * number, including an empty list string.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Moshi's code generator builds the adapter at compile time, and each property name is its JSON
 * key. When a key is missing, the Kotlin default is used. For example, the input
 * {"autoplay":false} gives an instance with autoplay false and every other field at its default,
 * so older saved JSON still loads after new fields are added. Unknown keys are skipped. An
 * explicit null for any non-null field makes the adapter throw. avatarPath is the only nullable
 * field, so only it can take a JSON null. Renaming a property changes its key, and a saved value
 * under the old name then falls back to the default.
 */
@JsonClass(generateAdapter = true)
data class AppSettings(
    val defaultServer: String = "mega",
    val defaultLanguage: String = "sub",
    val playbackQuality: String = "Auto",
    val autoFailover: Boolean = true,
    val failoverServerCount: Int = 3,

    // Playback
    val autoplay: Boolean = true,
    val autoNextEpisode: Boolean = true,
    /** Seconds to count down before auto-advancing to the next episode. */
    val autoNextCountdownSec: Int = 5,
    val defaultPlaybackSpeed: Float = 1.0f,
    /** Automatically skip the intro. */
    val autoSkipIntro: Boolean = false,
    /** Automatically skip the outro. */
    val autoSkipOutro: Boolean = false,
    /** Intro skip length in seconds. */
    val introSkipSeconds: Int = 85,
    /** Outro skip length in seconds. */
    val outroSkipSeconds: Int = 90,
    val showSkipButtons: Boolean = true,

    // Resume & gestures
    val saveProgressEverySecond: Boolean = true,
    /** Write the resume position once per N seconds. 1 = every second. */
    val saveProgressIntervalSec: Int = 1,
    /** Resume threshold in seconds. */
    val resumeThresholdSec: Int = 10,
    val resumePromptEnabled: Boolean = true,
    val doubleTapSeekEnabled: Boolean = true,
    val seekDurationSec: Int = 10,
    val gestureVolumeEnabled: Boolean = true,
    val gestureBrightnessEnabled: Boolean = true,
    val gestureHorizontalSeekEnabled: Boolean = true,
    val singleTapTogglesControls: Boolean = true,
    val controlsAutoHideSec: Int = 5,
    /** Swipe up/down on the player to open the settings sheet. */
    val swipeUpDownOpensSettings: Boolean = false,

    // Hold-to-speed
    val holdToSpeedEnabled: Boolean = true,
    val holdToSpeedMultiplier: Float = 2.0f,
    val holdToSpeedHaptic: Boolean = true,
    val holdToSpeedShowBadge: Boolean = true,

    /** Which part of the player surface responds to hold-to-speed. */
    val holdToSpeedZone: String = "Anywhere",
    /** A hold on the half opposite the hold zone drops below 1× instead of going faster. */
    val holdToSpeedSlowDown: Boolean = false,
    val holdToSpeedSlowMultiplier: Float = 0.5f,
    /** Ramp from 1× to the hold target instead of snapping. */
    val holdToSpeedRampUp: Boolean = true,
    /** Where the speed badge appears. */
    val holdToSpeedBadgePosition: String = "Center",
    /** Keep the badge visible after the finger is released. */
    val holdToSpeedKeepAfterRelease: Boolean = false,

    // Player behaviour
    val videoFitMode: String = "Fit",
    val keepScreenOn: Boolean = true,
    val backgroundPlayback: Boolean = true,
    val pipEnabled: Boolean = true,
    /** Audio loudness normalization. */
    val loudnessNormalization: Boolean = false,
    /** Show the lock button in the player controls. */
    val lockButtonEnabled: Boolean = true,
    /** Auto-trigger the touch lock after [autoLockDelaySec] idle seconds. */
    val autoLockEnabled: Boolean = false,
    val autoLockDelaySec: Int = 60,
    /** Block all touch events in the player while the lock is active. */
    val lockBlocksTouches: Boolean = true,
    /** Haptic confirmation when (un)locking. */
    val lockHapticFeedback: Boolean = true,
    /** Orientation lock mode. */
    val orientationLockMode: String = "Auto",
    /** Show a small "Locked" indicator over the player when the lock is on. */
    val showLockedBadge: Boolean = true,
    /** Which side of the player the lock button sits on. */
    val lockButtonSide: String = "Left",

    // Player layout
    /** When true, renders the legacy player layout instead of the modern one. */
    val useLegacyPlayerLayout: Boolean = false,

    // Modern player layout
    val playerTopBarOrder: String = "audio,subtitles,speed,servers,fit,sleep,episodes,pip,fullscreen",
    /** Comma-separated control IDs the user chose to hide in the modern player. */
    val playerHiddenControls: String = "",
    /** Where to anchor the Play/Pause button. */
    val playerTransportPosition: String = "Center",
    /** Modern player icon size. */
    val playerControlSize: String = "Standard",
    /** Accent color for play buttons & seekbar. "Theme" follows the theme. */
    val playerAccentOverride: String = "Theme",
    /** 0..1 black-scrim alpha over the video. */
    val playerOverlayDimAlpha: Float = 0.5f,

    /** Seek-bar look in the modern player. */
    val playerSeekbarStyle: String = "Modern",

    // Subtitles
    val subtitlesEnabled: Boolean = true,
    val subtitleLanguage: String = "English",
    /** Fetch online subtitle tracks. */
    val subtitleFetchEnabled: Boolean = true,
    /** Automatically pick the best-matching subtitle track. */
    val subtitleAutoMatch: Boolean = true,
    val subtitleFontSizeSp: Int = 16,
    val subtitleTextColor: String = "White",
    val subtitleBackgroundColor: String = "BlackSemi",
    val subtitleOutline: Boolean = true,
    /** Bold subtitle text. */
    val subtitleBold: Boolean = false,
    /** Where on screen to anchor subtitles. */
    val subtitlePosition: String = "Bottom",
    /** Subtitle delay in milliseconds (positive = later, negative = earlier). */
    val subtitleDelayMs: Int = 0,

    // Downloads
    /** Preferred download quality. */
    val downloadQuality: String = "1080p",
    /** Where finished downloads are stored. */
    val downloadLocation: String = "In-App",
    /** When non-empty, downloads go to this folder URI. */
    val downloadCustomFolderUri: String = "",
    /** Only download on unmetered networks. */
    val wifiOnlyDownloads: Boolean = false,
    /** How many episodes can be downloaded at once. */
    val downloadConcurrency: Int = 2,
    /** When ≥1, after a download completes the next N un-downloaded episodes start automatically. */
    val downloadAutoNextCount: Int = 0,
    /** Subtitle language downloaded alongside episodes. */
    val downloadSubtitles: String = "English",
    /** Notify about downloads. */
    val downloadNotifications: Boolean = true,
    /** Delete downloaded episodes once they are watched. */
    val downloadAutoDeleteWatched: Boolean = false,
    /** Number of retry attempts before a download is marked failed. */
    val downloadRetryCount: Int = 2,
    /** Preferred container format for downloaded files. */
    val downloadPreferredContainer: String = "Auto",
    /** Automatically export finished downloads. */
    val downloadExportAfterFinish: Boolean = false,

    // Library & catalogue
    /** Which title language the screens display. */
    val titleLanguagePreference: String = "English",
    val continueWatchingOneCard: Boolean = true,
    /** Maximum cards shown in the Continue Watching rail. */
    val continueWatchingLimit: Int = 20,
    /** Show the next episode in Continue Watching. */
    val continueWatchingShowNextEpisode: Boolean = true,
    /** Show friendlier season labels. */
    val friendlySeasonLabels: Boolean = true,
    /** How episode numbers are labelled. */
    val seasonLabelStyle: String = "Season",
    /** Hide the adaptation label. */
    val hideAdaptationLabel: Boolean = true,
    /** Mark an episode watched when this percent of it has been played. */
    val markWatchedThresholdPercent: Int = 90,
    /** Add a series to My List when one of its episodes is watched. */
    val autoAddToMyListOnWatch: Boolean = false,
    /** Blur cover images to avoid spoilers. */
    val spoilerBlurCovers: Boolean = false,
    /** Default episode list layout. */
    val episodeLayout: String = "Cards",
    /** Default Library sort order. */
    val librarySortOrder: String = "Recently Added",
    /** Show a hint explaining what the episode-layout toggle does. */
    val showEpisodeLayoutHint: Boolean = true,

    // Reminders & notifications
    /** Notify when a followed show airs. */
    val airingNotifications: Boolean = true,
    /** Notify when new episodes are available. */
    val newEpisodeNotifications: Boolean = true,
    /** Play a sound with download notifications. */
    val downloadNotificationsSound: Boolean = false,
    /** Lead time, in minutes, before an airing reminder fires. */
    val notificationLeadMinutes: Int = 15,
    /** Alert when the user's queued downloads finish. */
    val downloadCompleteNotifications: Boolean = true,

    // Safety & confirmations
    /** Ask for confirmation before destructive actions. */
    val confirmDestructiveActions: Boolean = true,
    /** Require a confirm tap before a downloaded file is deleted. */
    val confirmBeforeDeletingDownloads: Boolean = true,
    /** Warn before watched downloads are deleted automatically. */
    val warnBeforeAutoDeletingWatched: Boolean = true,

    // Privacy
    val adBlockEnabled: Boolean = true,
    /** Don't record watch history or progress. */
    val incognitoMode: Boolean = false,
    val hideFromRecents: Boolean = false,
    val blockScreenshots: Boolean = false,

    // Appearance
    val themeAccent: String = "Emerald",
    /** Pure #000 backgrounds — saves OLED battery. */
    val amoledMode: Boolean = false,
    /** Reduce app-wide animations. */
    val reduceAnimations: Boolean = false,
    /** Corner radius applied across cards, in dp. */
    val cardCornerRadiusDp: Int = 14,
    /** Column count for the Library grid. */
    val gridColumnsCount: Int = 2,
    /** Show rating badges on cards. */
    val showRatingBadgesOnCards: Boolean = true,
    /** Show episode badges on cards. */
    val showEpisodeBadgesOnCards: Boolean = true,
    /** Show quality badges on cards. */
    val showQualityBadgesOnCards: Boolean = true,

    // Navigation & layout
    /** Navigation bar style. */
    val navBarStyle: String = "Standard",
    /** Info density across the library and episode lists. */
    val uiDensity: String = "Comfortable",
    /** Multiplier applied to font sizes app-wide. */
    val fontScaleMultiplier: Float = 1f,

    // Profile & identity
    val username: String = "ZenithWatcher",
    val avatarPath: String? = null,
    val avatarUrl: String = "",
    /** Inline SVG source for the avatar. */
    val avatarSvgContent: String = "",
    /** Single-line bio used as the profile subtitle. */
    val profileBio: String = "Anime Enthusiast • Local-First",
    /** Banner tint behind the avatar in the profile header. */
    val profileBannerColor: String = "Default",

    // Tracker usernames
    val malUsername: String = "",
    val anilistUsername: String = "",
    val autoSyncOnOpen: Boolean = false,
    /** Enable casting to Chromecast. */
    val chromecastEnabled: Boolean = false,
    /** Saved Chromecast device display name. */
    val chromecastDeviceName: String = "",

    // ── Scrobbling & Sync ──
    /** Master switch for external tracker sync. */
    val trackerSyncEnabled: Boolean = false,
    /** When true, finished episodes will automatically trigger a scrobble. */
    val autoScrobbleEnabled: Boolean = false,
    val anilistAuthToken: String = "",
    val malAuthToken: String = "",
    /** Progress percentage to determine a "finished" episode for scrobbling. */
    val scrobbleCompletionPercent: Int = 85,

    // ── Discord & Webhooks ──
    val discordRpcEnabled: Boolean = false,
    val discordWebhookUrl: String = "",

    val audioOnlyBackgroundEnabled: Boolean = false,
    /** Comma-separated Series IDs that the user has armed for airing notifications. */
    val airingReminderIds: String = "",
    /** Content filter for catalogue entries. */
    val adultContentFilter: String = "SFW Only",
) {
    // The companion object is created once, on first access, and holds the shared default
    // instance.
    companion object {
        /**
         * Built by calling the constructor with no arguments, so every field takes its declared
         * default. All properties are val and hold strings, numbers, booleans or null, so this one
         * instance can be shared freely, and copy() on it always makes a new object. Because a
         * data class compares every property, settings == DEFAULT is true only when each field
         * still has its default value. Changing any default above changes this instance too.
         */
        val DEFAULT = AppSettings()
    }

}
