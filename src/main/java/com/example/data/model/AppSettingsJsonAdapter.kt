/*
 * Converts AppSettings to and from a JSON object through Moshi, with one key per constructor
 * property, 137 in all. fromJson streams the object and matches each key by its position in a
 * fixed name table. It reads the value with a delegate adapter for the key's type and clears that
 * property's bit in one of five Int masks. When every bit is cleared it calls the primary
 * constructor directly; otherwise it calls a cached reflective constructor that uses the declared
 * default for each property whose bit is still set. toJson writes all properties in the same
 * order. The name table, the when indices, the mask constants, the reflective parameter list and
 * the argument order must stay aligned.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Apart from the cached constructor, an instance holds no state between calls, so one instance can
 * serve any number of reads and writes. The delegate adapters are fetched once, when the instance
 * is built, from the Moshi instance passed in. Any adapter registered there for String, Boolean,
 * Int or Float is therefore used for every property of that type.
 */
public class AppSettingsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AppSettings>() {
  /**
   * A name's position in this table is the index that selectName returns and the number on each
   * when branch below. Index 0 is defaultServer and index 136 is adultContentFilter. Inserting a
   * name anywhere but the end shifts every later index, so the branch numbers, mask constants and
   * constructor argument order would all have to move with it. Matching uses the exact key text,
   * so a key that differs only in letter case is treated as unknown and skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("defaultServer", "defaultLanguage",
      "playbackQuality", "autoFailover", "failoverServerCount", "autoplay", "autoNextEpisode",
      "autoNextCountdownSec", "defaultPlaybackSpeed", "autoSkipIntro", "autoSkipOutro",
      "introSkipSeconds", "outroSkipSeconds", "showSkipButtons", "saveProgressEverySecond",
      "saveProgressIntervalSec", "resumeThresholdSec", "resumePromptEnabled", "doubleTapSeekEnabled",
      "seekDurationSec", "gestureVolumeEnabled", "gestureBrightnessEnabled",
      "gestureHorizontalSeekEnabled", "singleTapTogglesControls", "controlsAutoHideSec",
      "swipeUpDownOpensSettings", "holdToSpeedEnabled", "holdToSpeedMultiplier",
      "holdToSpeedHaptic", "holdToSpeedShowBadge", "holdToSpeedZone", "holdToSpeedSlowDown",
      "holdToSpeedSlowMultiplier", "holdToSpeedRampUp", "holdToSpeedBadgePosition",
      "holdToSpeedKeepAfterRelease", "videoFitMode", "keepScreenOn", "backgroundPlayback",
      "pipEnabled", "loudnessNormalization", "lockButtonEnabled", "autoLockEnabled",
      "autoLockDelaySec", "lockBlocksTouches", "lockHapticFeedback", "orientationLockMode",
      "showLockedBadge", "lockButtonSide", "useLegacyPlayerLayout", "playerTopBarOrder",
      "playerHiddenControls", "playerTransportPosition", "playerControlSize",
      "playerAccentOverride", "playerOverlayDimAlpha", "playerSeekbarStyle", "subtitlesEnabled",
      "subtitleLanguage", "subtitleFetchEnabled", "subtitleAutoMatch", "subtitleFontSizeSp",
      "subtitleTextColor", "subtitleBackgroundColor", "subtitleOutline", "subtitleBold",
      "subtitlePosition", "subtitleDelayMs", "downloadQuality", "downloadLocation",
      "downloadCustomFolderUri", "wifiOnlyDownloads", "downloadConcurrency",
      "downloadAutoNextCount", "downloadSubtitles", "downloadNotifications",
      "downloadAutoDeleteWatched", "downloadRetryCount", "downloadPreferredContainer",
      "downloadExportAfterFinish", "titleLanguagePreference", "continueWatchingOneCard",
      "continueWatchingLimit", "continueWatchingShowNextEpisode", "friendlySeasonLabels",
      "seasonLabelStyle", "hideAdaptationLabel", "markWatchedThresholdPercent",
      "autoAddToMyListOnWatch", "spoilerBlurCovers", "episodeLayout", "librarySortOrder",
      "showEpisodeLayoutHint", "airingNotifications", "newEpisodeNotifications",
      "downloadNotificationsSound", "notificationLeadMinutes", "downloadCompleteNotifications",
      "confirmDestructiveActions", "confirmBeforeDeletingDownloads",
      "warnBeforeAutoDeletingWatched", "adBlockEnabled", "incognitoMode", "hideFromRecents",
      "blockScreenshots", "themeAccent", "amoledMode", "reduceAnimations", "cardCornerRadiusDp",
      "gridColumnsCount", "showRatingBadgesOnCards", "showEpisodeBadgesOnCards",
      "showQualityBadgesOnCards", "navBarStyle", "uiDensity", "fontScaleMultiplier", "username",
      "avatarPath", "avatarUrl", "avatarSvgContent", "profileBio", "profileBannerColor",
      "malUsername", "anilistUsername", "autoSyncOnOpen", "chromecastEnabled",
      "chromecastDeviceName", "trackerSyncEnabled", "autoScrobbleEnabled", "anilistAuthToken",
      "malAuthToken", "scrobbleCompletionPercent", "discordRpcEnabled", "discordWebhookUrl",
      "audioOnlyBackgroundEnabled", "airingReminderIds", "adultContentFilter")

  /**
   * One non-null String delegate serves every String property except avatarPath. When it returns
   * null, the calling branch turns that into an exception. Moshi's string reading also accepts a
   * JSON number and returns its text, so "defaultServer": 5 is read as "5".
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "defaultServer")

  /**
   * Boolean delegate for the primitive type, shared by all boolean properties. It accepts only
   * JSON true or false, so a quoted "true" or the number 1 fails the read with a JsonDataException
   * instead of being coerced.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "autoFailover")

  /**
   * Int delegate shared by every Int property. The value must be a number, or a string that holds
   * one, that is exactly representable as an Int. So 2.5 or 3000000000 fails the read instead of
   * being truncated.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "failoverServerCount")

  /**
   * Float delegate for the five Float properties: defaultPlaybackSpeed, holdToSpeedMultiplier,
   * holdToSpeedSlowMultiplier, playerOverlayDimAlpha and fontScaleMultiplier. The number is
   * narrowed to Float, so 1.1 is stored as the nearest Float rather than exactly 1.1.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "defaultPlaybackSpeed")

  /**
   * A separate delegate that lets JSON null through. It is used only for avatarPath, the single
   * property that may hold null, both when reading and when writing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "avatarPath")

  /**
   * Caches the reflective constructor that fills in defaults. It is looked up the first time a
   * document lacks at least one key. Volatile makes a constructor stored by one thread visible to
   * the others. Two threads racing on an empty cache may each do the lookup, but both get an
   * equivalent Constructor, so the race only costs a second lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AppSettings>? = null

  /**
   * The capacity 33 equals the length of the built text: 21 characters for the prefix with its
   * opening parenthesis, 11 for AppSettings and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("AppSettings").append(')')
    }

  /**
   * Reads exactly one JSON object, with keys in any order; keys may be missing, repeated or
   * unknown. A key whose value is null throws for every property except avatarPath. A value of the
   * wrong type throws from its delegate. A missing key leaves that property to its declared
   * default. On success the reader is left just after the object's closing brace.
   */
  public override fun fromJson(reader: JsonReader): AppSettings {
    // String locals start as null because no value is needed until their key is read. On the
    // default-filling path, a String that is still null is passed only where its mask bit is set,
    // so the constructor ignores it.
    var defaultServer: String? = null
    var defaultLanguage: String? = null
    var playbackQuality: String? = null
    // Primitive-backed locals start at false, 0 or 0f instead of null. Reflection must unbox every
    // argument into a primitive parameter and would fail on null. These placeholders stand in for
    // absent keys, and the constructor discards them wherever the mask bit says to use the
    // default.
    var autoFailover: Boolean? = false
    // The 0 here survives only when failoverServerCount is absent. Its bit 4 in mask0 then stays
    // set and the constructor replaces the 0 with its declared default.
    var failoverServerCount: Int? = 0
    var autoplay: Boolean? = false
    var autoNextEpisode: Boolean? = false
    var autoNextCountdownSec: Int? = 0
    // Same placeholder rule for a Float: 0f reaches the constructor only with bit 8 of mask0 still
    // set, so it never becomes the stored speed.
    var defaultPlaybackSpeed: Float? = 0f
    var autoSkipIntro: Boolean? = false
    var autoSkipOutro: Boolean? = false
    var introSkipSeconds: Int? = 0
    var outroSkipSeconds: Int? = 0
    var showSkipButtons: Boolean? = false
    var saveProgressEverySecond: Boolean? = false
    var saveProgressIntervalSec: Int? = 0
    var resumeThresholdSec: Int? = 0
    var resumePromptEnabled: Boolean? = false
    var doubleTapSeekEnabled: Boolean? = false
    var seekDurationSec: Int? = 0
    var gestureVolumeEnabled: Boolean? = false
    var gestureBrightnessEnabled: Boolean? = false
    var gestureHorizontalSeekEnabled: Boolean? = false
    var singleTapTogglesControls: Boolean? = false
    var controlsAutoHideSec: Int? = 0
    var swipeUpDownOpensSettings: Boolean? = false
    var holdToSpeedEnabled: Boolean? = false
    var holdToSpeedMultiplier: Float? = 0f
    var holdToSpeedHaptic: Boolean? = false
    var holdToSpeedShowBadge: Boolean? = false
    var holdToSpeedZone: String? = null
    var holdToSpeedSlowDown: Boolean? = false
    var holdToSpeedSlowMultiplier: Float? = 0f
    var holdToSpeedRampUp: Boolean? = false
    var holdToSpeedBadgePosition: String? = null
    var holdToSpeedKeepAfterRelease: Boolean? = false
    var videoFitMode: String? = null
    var keepScreenOn: Boolean? = false
    var backgroundPlayback: Boolean? = false
    var pipEnabled: Boolean? = false
    var loudnessNormalization: Boolean? = false
    var lockButtonEnabled: Boolean? = false
    var autoLockEnabled: Boolean? = false
    var autoLockDelaySec: Int? = 0
    var lockBlocksTouches: Boolean? = false
    var lockHapticFeedback: Boolean? = false
    var orientationLockMode: String? = null
    var showLockedBadge: Boolean? = false
    var lockButtonSide: String? = null
    var useLegacyPlayerLayout: Boolean? = false
    var playerTopBarOrder: String? = null
    var playerHiddenControls: String? = null
    var playerTransportPosition: String? = null
    var playerControlSize: String? = null
    var playerAccentOverride: String? = null
    var playerOverlayDimAlpha: Float? = 0f
    var playerSeekbarStyle: String? = null
    var subtitlesEnabled: Boolean? = false
    var subtitleLanguage: String? = null
    var subtitleFetchEnabled: Boolean? = false
    var subtitleAutoMatch: Boolean? = false
    var subtitleFontSizeSp: Int? = 0
    var subtitleTextColor: String? = null
    var subtitleBackgroundColor: String? = null
    var subtitleOutline: Boolean? = false
    var subtitleBold: Boolean? = false
    var subtitlePosition: String? = null
    var subtitleDelayMs: Int? = 0
    var downloadQuality: String? = null
    var downloadLocation: String? = null
    var downloadCustomFolderUri: String? = null
    var wifiOnlyDownloads: Boolean? = false
    var downloadConcurrency: Int? = 0
    var downloadAutoNextCount: Int? = 0
    var downloadSubtitles: String? = null
    var downloadNotifications: Boolean? = false
    var downloadAutoDeleteWatched: Boolean? = false
    var downloadRetryCount: Int? = 0
    var downloadPreferredContainer: String? = null
    var downloadExportAfterFinish: Boolean? = false
    var titleLanguagePreference: String? = null
    var continueWatchingOneCard: Boolean? = false
    var continueWatchingLimit: Int? = 0
    var continueWatchingShowNextEpisode: Boolean? = false
    var friendlySeasonLabels: Boolean? = false
    var seasonLabelStyle: String? = null
    var hideAdaptationLabel: Boolean? = false
    var markWatchedThresholdPercent: Int? = 0
    var autoAddToMyListOnWatch: Boolean? = false
    var spoilerBlurCovers: Boolean? = false
    var episodeLayout: String? = null
    var librarySortOrder: String? = null
    var showEpisodeLayoutHint: Boolean? = false
    var airingNotifications: Boolean? = false
    var newEpisodeNotifications: Boolean? = false
    var downloadNotificationsSound: Boolean? = false
    var notificationLeadMinutes: Int? = 0
    var downloadCompleteNotifications: Boolean? = false
    var confirmDestructiveActions: Boolean? = false
    var confirmBeforeDeletingDownloads: Boolean? = false
    var warnBeforeAutoDeletingWatched: Boolean? = false
    var adBlockEnabled: Boolean? = false
    var incognitoMode: Boolean? = false
    var hideFromRecents: Boolean? = false
    var blockScreenshots: Boolean? = false
    var themeAccent: String? = null
    var amoledMode: Boolean? = false
    var reduceAnimations: Boolean? = false
    var cardCornerRadiusDp: Int? = 0
    var gridColumnsCount: Int? = 0
    var showRatingBadgesOnCards: Boolean? = false
    var showEpisodeBadgesOnCards: Boolean? = false
    var showQualityBadgesOnCards: Boolean? = false
    var navBarStyle: String? = null
    var uiDensity: String? = null
    var fontScaleMultiplier: Float? = 0f
    var username: String? = null
    // avatarPath is the one local that can still be null after being read. An explicit JSON null
    // clears its mask bit, so the constructor receives null instead of the declared default.
    var avatarPath: String? = null
    var avatarUrl: String? = null
    var avatarSvgContent: String? = null
    var profileBio: String? = null
    var profileBannerColor: String? = null
    var malUsername: String? = null
    var anilistUsername: String? = null
    var autoSyncOnOpen: Boolean? = false
    var chromecastEnabled: Boolean? = false
    var chromecastDeviceName: String? = null
    var trackerSyncEnabled: Boolean? = false
    var autoScrobbleEnabled: Boolean? = false
    var anilistAuthToken: String? = null
    var malAuthToken: String? = null
    var scrobbleCompletionPercent: Int? = 0
    var discordRpcEnabled: Boolean? = false
    var discordWebhookUrl: String? = null
    var audioOnlyBackgroundEnabled: Boolean? = false
    var airingReminderIds: String? = null
    var adultContentFilter: String? = null
    // Each mask tracks 32 properties: bit i of mask k stands for property 32 * k + i. Starting at
    // -1 sets every bit, which means "use the default" for all properties until their keys are
    // read. Five masks give 160 bits, enough for 137 properties, and they are passed to the
    // reflective constructor unchanged.
    var mask0 = -1
    var mask1 = -1
    var mask2 = -1
    var mask3 = -1
    // mask4 only needs bits 0 to 8, for properties 128 to 136. Its bits 9 to 31 are never cleared
    // and stay set through the whole read.
    var mask4 = -1
    // Throws if the next token does not start an object, so a top-level array, string or null
    // never reaches the loop.
    reader.beginObject()
    // Runs until the closing brace. Each pass must consume both the name and its value, or the
    // reader would be left in the middle of a pair.
    while (reader.hasNext()) {
      // selectName compares the next name with the prebuilt table and returns its index. For a
      // name not in the table it returns -1 and leaves the name unconsumed, which is why the
      // unknown branch skips the name first.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips the whole value, including any nested object or array, so keys not in the table
          // are tolerated without error and leave every mask unchanged.
          reader.skipValue()
        }
        // Index 0 uses mask0 bit 0. The value is read before the null check, so the reader has
        // already consumed it when the exception is raised.
        0 -> {
          defaultServer = stringAdapter.fromJson(reader)
          if (defaultServer == null) {
              // Util.unexpectedNull builds a JsonDataException that names the property and the
              // JSON key, which are the same string here. From the reader it adds the path of the
              // bad value, such as $.defaultServer.
              throw Util.unexpectedNull("defaultServer", "defaultServer", reader)
          }
          // 0xfffffffe is the inverse of 1 shl 0. The literal is too large for Int, so it is typed
          // as a Long and narrowed with toInt(), which keeps its low 32 bits and gives -2. The bit
          // is cleared only after the null check passes, so a cleared bit always means a non-null
          // value has been stored.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // Index 1 uses mask0 bit 1, constant 0xfffffffd (-3 as an Int). A second defaultLanguage
        // key later in the object overwrites this value, and clearing the same bit again changes
        // nothing.
        1 -> {
          defaultLanguage = stringAdapter.fromJson(reader)
          if (defaultLanguage == null) {
              throw Util.unexpectedNull("defaultLanguage", "defaultLanguage", reader)
          }
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // Index 2 uses mask0 bit 2, constant 0xfffffffb. After keys 0, 1 and 2 have been read,
        // mask0 is -1 with its three low bits cleared, which is -8.
        2 -> {
          playbackQuality = stringAdapter.fromJson(reader)
          if (playbackQuality == null) {
              throw Util.unexpectedNull("playbackQuality", "playbackQuality", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        // Index 3 uses mask0 bit 3. The boolean delegate never coerces, so "autoFailover": "yes"
        // or 1 aborts the whole read.
        3 -> {
          autoFailover = booleanAdapter.fromJson(reader)
          if (autoFailover == null) {
              throw Util.unexpectedNull("autoFailover", "autoFailover", reader)
          }
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        // Index 4 uses mask0 bit 4, constant 0xffffffef. A number such as 3.0 that is exactly an
        // integer is accepted by the Int reader; 3.5 is rejected.
        4 -> {
          failoverServerCount = intAdapter.fromJson(reader)
          if (failoverServerCount == null) {
              throw Util.unexpectedNull("failoverServerCount", "failoverServerCount", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
        // Index 5 uses mask0 bit 5, constant 0xffffffdf. Every later branch follows the same read,
        // null-check, clear-bit sequence and differs only in its delegate, index and constant.
        5 -> {
          autoplay = booleanAdapter.fromJson(reader)
          if (autoplay == null) {
              throw Util.unexpectedNull("autoplay", "autoplay", reader)
          }
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        // Index 6 uses mask0 bit 6, constant 0xffffffbf. The bit records presence only, so reading
        // false still counts as supplied and overrides the declared default.
        6 -> {
          autoNextEpisode = booleanAdapter.fromJson(reader)
          if (autoNextEpisode == null) {
              throw Util.unexpectedNull("autoNextEpisode", "autoNextEpisode", reader)
          }
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        // Index 7 uses mask0 bit 7, constant 0xffffff7f. No range check happens here, so a
        // negative countdown such as -5 fits in Int and is stored as it is.
        7 -> {
          autoNextCountdownSec = intAdapter.fromJson(reader)
          if (autoNextCountdownSec == null) {
              throw Util.unexpectedNull("autoNextCountdownSec", "autoNextCountdownSec", reader)
          }
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        // Index 8 uses mask0 bit 8, constant 0xfffffeff; this is the first property read through
        // the Float delegate. A JSON 1.25 becomes exactly 1.25f, while 1.1 is rounded to the
        // nearest Float.
        8 -> {
          defaultPlaybackSpeed = floatAdapter.fromJson(reader)
          if (defaultPlaybackSpeed == null) {
              throw Util.unexpectedNull("defaultPlaybackSpeed", "defaultPlaybackSpeed", reader)
          }
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        // Index 9 uses mask0 bit 9, constant 0xfffffdff. Clearing it removes 512 from a mask that
        // has the bit set; if this is the first key seen, -1 becomes -513.
        9 -> {
          autoSkipIntro = booleanAdapter.fromJson(reader)
          if (autoSkipIntro == null) {
              throw Util.unexpectedNull("autoSkipIntro", "autoSkipIntro", reader)
          }
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        // Index 10 uses mask0 bit 10, constant 0xfffffbff. A duplicate autoSkipOutro key holding
        // null still throws even after a valid value, because each occurrence is checked on its
        // own.
        10 -> {
          autoSkipOutro = booleanAdapter.fromJson(reader)
          if (autoSkipOutro == null) {
              throw Util.unexpectedNull("autoSkipOutro", "autoSkipOutro", reader)
          }
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        // Index 11 uses mask0 bit 11, constant 0xfffff7ff. The Int delegate accepts a quoted "30"
        // as 30, as well as a bare number.
        11 -> {
          introSkipSeconds = intAdapter.fromJson(reader)
          if (introSkipSeconds == null) {
              throw Util.unexpectedNull("introSkipSeconds", "introSkipSeconds", reader)
          }
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        // Index 12 uses mask0 bit 12, constant 0xffffefff. outroSkipSeconds and introSkipSeconds
        // have separate bits, so supplying one leaves the other at its default.
        12 -> {
          outroSkipSeconds = intAdapter.fromJson(reader)
          if (outroSkipSeconds == null) {
              throw Util.unexpectedNull("outroSkipSeconds", "outroSkipSeconds", reader)
          }
          mask0 = mask0 and 0xffffefff.toInt()
        }
        // Index 13 uses mask0 bit 13, constant 0xffffdfff. If the value is malformed, the delegate
        // throws before the mask changes, and the exception ends the read before any AppSettings
        // is built.
        13 -> {
          showSkipButtons = booleanAdapter.fromJson(reader)
          if (showSkipButtons == null) {
              throw Util.unexpectedNull("showSkipButtons", "showSkipButtons", reader)
          }
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        // Index 14 uses mask0 bit 14, constant 0xffffbfff. Property names double as JSON keys,
        // which is why unexpectedNull receives the same string twice.
        14 -> {
          saveProgressEverySecond = booleanAdapter.fromJson(reader)
          if (saveProgressEverySecond == null) {
              throw Util.unexpectedNull("saveProgressEverySecond", "saveProgressEverySecond",
                  reader)
          }
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        // Index 15 uses mask0 bit 15, constant 0xffff7fff. A saveProgressIntervalSec of 3000000000
        // exceeds the Int range and fails the read.
        15 -> {
          saveProgressIntervalSec = intAdapter.fromJson(reader)
          if (saveProgressIntervalSec == null) {
              throw Util.unexpectedNull("saveProgressIntervalSec", "saveProgressIntervalSec",
                  reader)
          }
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        // Index 16 uses mask0 bit 16, constant 0xfffeffff, the first bit in the upper half of
        // mask0.
        16 -> {
          resumeThresholdSec = intAdapter.fromJson(reader)
          if (resumeThresholdSec == null) {
              throw Util.unexpectedNull("resumeThresholdSec", "resumeThresholdSec", reader)
          }
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        // Index 17 uses mask0 bit 17, constant 0xfffdffff. Only this branch writes
        // resumePromptEnabled, so its value comes from the last resumePromptEnabled key in the
        // object.
        17 -> {
          resumePromptEnabled = booleanAdapter.fromJson(reader)
          if (resumePromptEnabled == null) {
              throw Util.unexpectedNull("resumePromptEnabled", "resumePromptEnabled", reader)
          }
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        // Index 18 uses mask0 bit 18, constant 0xfffbffff. It follows the same boolean-read
        // pattern as the branches before it.
        18 -> {
          doubleTapSeekEnabled = booleanAdapter.fromJson(reader)
          if (doubleTapSeekEnabled == null) {
              throw Util.unexpectedNull("doubleTapSeekEnabled", "doubleTapSeekEnabled", reader)
          }
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        // Index 19 uses mask0 bit 19, constant 0xfff7ffff. A seekDurationSec of 0 is a valid
        // supplied value and clears the bit like any other.
        19 -> {
          seekDurationSec = intAdapter.fromJson(reader)
          if (seekDurationSec == null) {
              throw Util.unexpectedNull("seekDurationSec", "seekDurationSec", reader)
          }
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        // Index 20 uses mask0 bit 20, constant 0xffefffff. The gesture flags at indices 20 to 22
        // sit on consecutive bits of the same mask.
        20 -> {
          gestureVolumeEnabled = booleanAdapter.fromJson(reader)
          if (gestureVolumeEnabled == null) {
              throw Util.unexpectedNull("gestureVolumeEnabled", "gestureVolumeEnabled", reader)
          }
          mask0 = mask0 and 0xffefffff.toInt()
        }
        // Index 21 uses mask0 bit 21, constant 0xffdfffff.
        21 -> {
          gestureBrightnessEnabled = booleanAdapter.fromJson(reader)
          if (gestureBrightnessEnabled == null) {
              throw Util.unexpectedNull("gestureBrightnessEnabled", "gestureBrightnessEnabled",
                  reader)
          }
          mask0 = mask0 and 0xffdfffff.toInt()
        }
        // Index 22 uses mask0 bit 22, constant 0xffbfffff. The long name is split across two lines
        // in the throw call, but it is the same string in both arguments.
        22 -> {
          gestureHorizontalSeekEnabled = booleanAdapter.fromJson(reader)
          if (gestureHorizontalSeekEnabled == null) {
              throw Util.unexpectedNull("gestureHorizontalSeekEnabled",
                  "gestureHorizontalSeekEnabled", reader)
          }
          mask0 = mask0 and 0xffbfffff.toInt()
        }
        // Index 23 uses mask0 bit 23, constant 0xff7fffff, the top bit of the third byte.
        23 -> {
          singleTapTogglesControls = booleanAdapter.fromJson(reader)
          if (singleTapTogglesControls == null) {
              throw Util.unexpectedNull("singleTapTogglesControls", "singleTapTogglesControls",
                  reader)
          }
          mask0 = mask0 and 0xff7fffff.toInt()
        }
        // Index 24 uses mask0 bit 24, constant 0xfeffffff, the lowest bit of the top byte.
        24 -> {
          controlsAutoHideSec = intAdapter.fromJson(reader)
          if (controlsAutoHideSec == null) {
              throw Util.unexpectedNull("controlsAutoHideSec", "controlsAutoHideSec", reader)
          }
          mask0 = mask0 and 0xfeffffff.toInt()
        }
        // Index 25 uses mask0 bit 25, constant 0xfdffffff.
        25 -> {
          swipeUpDownOpensSettings = booleanAdapter.fromJson(reader)
          if (swipeUpDownOpensSettings == null) {
              throw Util.unexpectedNull("swipeUpDownOpensSettings", "swipeUpDownOpensSettings",
                  reader)
          }
          mask0 = mask0 and 0xfdffffff.toInt()
        }
        // Index 26 uses mask0 bit 26, constant 0xfbffffff. The holdToSpeed keys span indices 26 to
        // 35, so their bits straddle mask0 and mask1.
        26 -> {
          holdToSpeedEnabled = booleanAdapter.fromJson(reader)
          if (holdToSpeedEnabled == null) {
              throw Util.unexpectedNull("holdToSpeedEnabled", "holdToSpeedEnabled", reader)
          }
          mask0 = mask0 and 0xfbffffff.toInt()
        }
        // Index 27 uses mask0 bit 27, constant 0xf7ffffff. This is the second Float property, read
        // and narrowed the same way as defaultPlaybackSpeed.
        27 -> {
          holdToSpeedMultiplier = floatAdapter.fromJson(reader)
          if (holdToSpeedMultiplier == null) {
              throw Util.unexpectedNull("holdToSpeedMultiplier", "holdToSpeedMultiplier", reader)
          }
          mask0 = mask0 and 0xf7ffffff.toInt()
        }
        // Index 28 uses mask0 bit 28, constant 0xefffffff.
        28 -> {
          holdToSpeedHaptic = booleanAdapter.fromJson(reader)
          if (holdToSpeedHaptic == null) {
              throw Util.unexpectedNull("holdToSpeedHaptic", "holdToSpeedHaptic", reader)
          }
          mask0 = mask0 and 0xefffffff.toInt()
        }
        // Index 29 uses mask0 bit 29, constant 0xdfffffff.
        29 -> {
          holdToSpeedShowBadge = booleanAdapter.fromJson(reader)
          if (holdToSpeedShowBadge == null) {
              throw Util.unexpectedNull("holdToSpeedShowBadge", "holdToSpeedShowBadge", reader)
          }
          mask0 = mask0 and 0xdfffffff.toInt()
        }
        // Index 30 uses mask0 bit 30, constant 0xbfffffff. holdToSpeedZone is stored as raw String
        // text, so any string passes here and its meaning is left to the code that reads
        // AppSettings.
        30 -> {
          holdToSpeedZone = stringAdapter.fromJson(reader)
          if (holdToSpeedZone == null) {
              throw Util.unexpectedNull("holdToSpeedZone", "holdToSpeedZone", reader)
          }
          mask0 = mask0 and 0xbfffffff.toInt()
        }
        31 -> {
          holdToSpeedSlowDown = booleanAdapter.fromJson(reader)
          if (holdToSpeedSlowDown == null) {
              throw Util.unexpectedNull("holdToSpeedSlowDown", "holdToSpeedSlowDown", reader)
          }
          // Index 31 clears bit 31 of mask0, the sign bit. 0x7fffffff already fits in Int, so
          // unlike the other constants it needs no toInt(). Clearing it turns a negative mask
          // non-negative; -1 becomes Int.MAX_VALUE.
          mask0 = mask0 and 0x7fffffff
        }
        // Index 32 moves on to mask1 at bit 0, since 32 - 32 = 0, so the constant starts again at
        // 0xfffffffe on the new mask.
        32 -> {
          holdToSpeedSlowMultiplier = floatAdapter.fromJson(reader)
          if (holdToSpeedSlowMultiplier == null) {
              throw Util.unexpectedNull("holdToSpeedSlowMultiplier", "holdToSpeedSlowMultiplier",
                  reader)
          }
          mask1 = mask1 and 0xfffffffe.toInt()
        }
        // Index 33 uses mask1 bit 1, constant 0xfffffffd.
        33 -> {
          holdToSpeedRampUp = booleanAdapter.fromJson(reader)
          if (holdToSpeedRampUp == null) {
              throw Util.unexpectedNull("holdToSpeedRampUp", "holdToSpeedRampUp", reader)
          }
          mask1 = mask1 and 0xfffffffd.toInt()
        }
        // Index 34 uses mask1 bit 2, constant 0xfffffffb. This is a String property, so a JSON
        // number here is read as its text rather than rejected.
        34 -> {
          holdToSpeedBadgePosition = stringAdapter.fromJson(reader)
          if (holdToSpeedBadgePosition == null) {
              throw Util.unexpectedNull("holdToSpeedBadgePosition", "holdToSpeedBadgePosition",
                  reader)
          }
          mask1 = mask1 and 0xfffffffb.toInt()
        }
        // Index 35 uses mask1 bit 3, constant 0xfffffff7; it is the last of the holdToSpeed keys.
        35 -> {
          holdToSpeedKeepAfterRelease = booleanAdapter.fromJson(reader)
          if (holdToSpeedKeepAfterRelease == null) {
              throw Util.unexpectedNull("holdToSpeedKeepAfterRelease", "holdToSpeedKeepAfterRelease",
                  reader)
          }
          mask1 = mask1 and 0xfffffff7.toInt()
        }
        // Index 36 uses mask1 bit 4, constant 0xffffffef. An object or array value makes the
        // String delegate throw, so videoFitMode must be a string or a number.
        36 -> {
          videoFitMode = stringAdapter.fromJson(reader)
          if (videoFitMode == null) {
              throw Util.unexpectedNull("videoFitMode", "videoFitMode", reader)
          }
          mask1 = mask1 and 0xffffffef.toInt()
        }
        // Index 37 uses mask1 bit 5, constant 0xffffffdf.
        37 -> {
          keepScreenOn = booleanAdapter.fromJson(reader)
          if (keepScreenOn == null) {
              throw Util.unexpectedNull("keepScreenOn", "keepScreenOn", reader)
          }
          mask1 = mask1 and 0xffffffdf.toInt()
        }
        // Index 38 uses mask1 bit 6, constant 0xffffffbf.
        38 -> {
          backgroundPlayback = booleanAdapter.fromJson(reader)
          if (backgroundPlayback == null) {
              throw Util.unexpectedNull("backgroundPlayback", "backgroundPlayback", reader)
          }
          mask1 = mask1 and 0xffffffbf.toInt()
        }
        // Index 39 uses mask1 bit 7, constant 0xffffff7f.
        39 -> {
          pipEnabled = booleanAdapter.fromJson(reader)
          if (pipEnabled == null) {
              throw Util.unexpectedNull("pipEnabled", "pipEnabled", reader)
          }
          mask1 = mask1 and 0xffffff7f.toInt()
        }
        // Index 40 uses mask1 bit 8, because 40 - 32 = 8, and ~(1 shl 8) is 0xfffffeff.
        40 -> {
          loudnessNormalization = booleanAdapter.fromJson(reader)
          if (loudnessNormalization == null) {
              throw Util.unexpectedNull("loudnessNormalization", "loudnessNormalization", reader)
          }
          mask1 = mask1 and 0xfffffeff.toInt()
        }
        // Index 41 uses mask1 bit 9, constant 0xfffffdff.
        41 -> {
          lockButtonEnabled = booleanAdapter.fromJson(reader)
          if (lockButtonEnabled == null) {
              throw Util.unexpectedNull("lockButtonEnabled", "lockButtonEnabled", reader)
          }
          mask1 = mask1 and 0xfffffdff.toInt()
        }
        // Index 42 uses mask1 bit 10, constant 0xfffffbff.
        42 -> {
          autoLockEnabled = booleanAdapter.fromJson(reader)
          if (autoLockEnabled == null) {
              throw Util.unexpectedNull("autoLockEnabled", "autoLockEnabled", reader)
          }
          mask1 = mask1 and 0xfffffbff.toInt()
        }
        // Index 43 uses mask1 bit 11, constant 0xfffff7ff. No bounds are checked here, so any Int
        // value for autoLockDelaySec passes.
        43 -> {
          autoLockDelaySec = intAdapter.fromJson(reader)
          if (autoLockDelaySec == null) {
              throw Util.unexpectedNull("autoLockDelaySec", "autoLockDelaySec", reader)
          }
          mask1 = mask1 and 0xfffff7ff.toInt()
        }
        // Index 44 uses mask1 bit 12, constant 0xffffefff.
        44 -> {
          lockBlocksTouches = booleanAdapter.fromJson(reader)
          if (lockBlocksTouches == null) {
              throw Util.unexpectedNull("lockBlocksTouches", "lockBlocksTouches", reader)
          }
          mask1 = mask1 and 0xffffefff.toInt()
        }
        // Index 45 uses mask1 bit 13, constant 0xffffdfff.
        45 -> {
          lockHapticFeedback = booleanAdapter.fromJson(reader)
          if (lockHapticFeedback == null) {
              throw Util.unexpectedNull("lockHapticFeedback", "lockHapticFeedback", reader)
          }
          mask1 = mask1 and 0xffffdfff.toInt()
        }
        // Index 46 uses mask1 bit 14, constant 0xffffbfff. orientationLockMode is kept as plain
        // String text.
        46 -> {
          orientationLockMode = stringAdapter.fromJson(reader)
          if (orientationLockMode == null) {
              throw Util.unexpectedNull("orientationLockMode", "orientationLockMode", reader)
          }
          mask1 = mask1 and 0xffffbfff.toInt()
        }
        // Index 47 uses mask1 bit 15, constant 0xffff7fff.
        47 -> {
          showLockedBadge = booleanAdapter.fromJson(reader)
          if (showLockedBadge == null) {
              throw Util.unexpectedNull("showLockedBadge", "showLockedBadge", reader)
          }
          mask1 = mask1 and 0xffff7fff.toInt()
        }
        // Index 48 uses mask1 bit 16, constant 0xfffeffff.
        48 -> {
          lockButtonSide = stringAdapter.fromJson(reader)
          if (lockButtonSide == null) {
              throw Util.unexpectedNull("lockButtonSide", "lockButtonSide", reader)
          }
          mask1 = mask1 and 0xfffeffff.toInt()
        }
        // Index 49 uses mask1 bit 17, constant 0xfffdffff.
        49 -> {
          useLegacyPlayerLayout = booleanAdapter.fromJson(reader)
          if (useLegacyPlayerLayout == null) {
              throw Util.unexpectedNull("useLegacyPlayerLayout", "useLegacyPlayerLayout", reader)
          }
          mask1 = mask1 and 0xfffdffff.toInt()
        }
        // Index 50 uses mask1 bit 18, constant 0xfffbffff. playerTopBarOrder is kept as one
        // String, so any list encoded inside it is not parsed here.
        50 -> {
          playerTopBarOrder = stringAdapter.fromJson(reader)
          if (playerTopBarOrder == null) {
              throw Util.unexpectedNull("playerTopBarOrder", "playerTopBarOrder", reader)
          }
          mask1 = mask1 and 0xfffbffff.toInt()
        }
        // Index 51 uses mask1 bit 19, constant 0xfff7ffff. As with playerTopBarOrder, a JSON array
        // in place of the string fails the read rather than being joined.
        51 -> {
          playerHiddenControls = stringAdapter.fromJson(reader)
          if (playerHiddenControls == null) {
              throw Util.unexpectedNull("playerHiddenControls", "playerHiddenControls", reader)
          }
          mask1 = mask1 and 0xfff7ffff.toInt()
        }
        // Index 52 uses mask1 bit 20, constant 0xffefffff.
        52 -> {
          playerTransportPosition = stringAdapter.fromJson(reader)
          if (playerTransportPosition == null) {
              throw Util.unexpectedNull("playerTransportPosition", "playerTransportPosition",
                  reader)
          }
          mask1 = mask1 and 0xffefffff.toInt()
        }
        // Index 53 uses mask1 bit 21, constant 0xffdfffff.
        53 -> {
          playerControlSize = stringAdapter.fromJson(reader)
          if (playerControlSize == null) {
              throw Util.unexpectedNull("playerControlSize", "playerControlSize", reader)
          }
          mask1 = mask1 and 0xffdfffff.toInt()
        }
        // Index 54 uses mask1 bit 22, constant 0xffbfffff. Unlike avatarPath this String is
        // non-null, so JSON cannot express a null override; the key must be left out to get the
        // default.
        54 -> {
          playerAccentOverride = stringAdapter.fromJson(reader)
          if (playerAccentOverride == null) {
              throw Util.unexpectedNull("playerAccentOverride", "playerAccentOverride", reader)
          }
          mask1 = mask1 and 0xffbfffff.toInt()
        }
        // Index 55 uses mask1 bit 23, constant 0xff7fffff. The Float delegate stores whatever
        // number arrives, so values outside 0 to 1 are not clamped here.
        55 -> {
          playerOverlayDimAlpha = floatAdapter.fromJson(reader)
          if (playerOverlayDimAlpha == null) {
              throw Util.unexpectedNull("playerOverlayDimAlpha", "playerOverlayDimAlpha", reader)
          }
          mask1 = mask1 and 0xff7fffff.toInt()
        }
        // Index 56 uses mask1 bit 24, constant 0xfeffffff.
        56 -> {
          playerSeekbarStyle = stringAdapter.fromJson(reader)
          if (playerSeekbarStyle == null) {
              throw Util.unexpectedNull("playerSeekbarStyle", "playerSeekbarStyle", reader)
          }
          mask1 = mask1 and 0xfeffffff.toInt()
        }
        // Index 57 uses mask1 bit 25, constant 0xfdffffff.
        57 -> {
          subtitlesEnabled = booleanAdapter.fromJson(reader)
          if (subtitlesEnabled == null) {
              throw Util.unexpectedNull("subtitlesEnabled", "subtitlesEnabled", reader)
          }
          mask1 = mask1 and 0xfdffffff.toInt()
        }
        // Index 58 uses mask1 bit 26, constant 0xfbffffff.
        58 -> {
          subtitleLanguage = stringAdapter.fromJson(reader)
          if (subtitleLanguage == null) {
              throw Util.unexpectedNull("subtitleLanguage", "subtitleLanguage", reader)
          }
          mask1 = mask1 and 0xfbffffff.toInt()
        }
        // Index 59 uses mask1 bit 27, constant 0xf7ffffff.
        59 -> {
          subtitleFetchEnabled = booleanAdapter.fromJson(reader)
          if (subtitleFetchEnabled == null) {
              throw Util.unexpectedNull("subtitleFetchEnabled", "subtitleFetchEnabled", reader)
          }
          mask1 = mask1 and 0xf7ffffff.toInt()
        }
        // Index 60 uses mask1 bit 28, constant 0xefffffff.
        60 -> {
          subtitleAutoMatch = booleanAdapter.fromJson(reader)
          if (subtitleAutoMatch == null) {
              throw Util.unexpectedNull("subtitleAutoMatch", "subtitleAutoMatch", reader)
          }
          mask1 = mask1 and 0xefffffff.toInt()
        }
        // Index 61 uses mask1 bit 29, constant 0xdfffffff. The font size must be a whole Int; 14.5
        // fails the read.
        61 -> {
          subtitleFontSizeSp = intAdapter.fromJson(reader)
          if (subtitleFontSizeSp == null) {
              throw Util.unexpectedNull("subtitleFontSizeSp", "subtitleFontSizeSp", reader)
          }
          mask1 = mask1 and 0xdfffffff.toInt()
        }
        // Index 62 uses mask1 bit 30, constant 0xbfffffff. The color is kept as text, and its
        // format is not checked here.
        62 -> {
          subtitleTextColor = stringAdapter.fromJson(reader)
          if (subtitleTextColor == null) {
              throw Util.unexpectedNull("subtitleTextColor", "subtitleTextColor", reader)
          }
          mask1 = mask1 and 0xbfffffff.toInt()
        }
        63 -> {
          subtitleBackgroundColor = stringAdapter.fromJson(reader)
          if (subtitleBackgroundColor == null) {
              throw Util.unexpectedNull("subtitleBackgroundColor", "subtitleBackgroundColor", reader)
          }
          // Index 63 clears bit 31 of mask1, its last bit. The constant 0x7fffffff is a plain Int
          // literal and needs no toInt().
          mask1 = mask1 and 0x7fffffff
        }
        // Index 64 uses mask2 bit 0, since 64 - 2 * 32 = 0, with constant 0xfffffffe.
        64 -> {
          subtitleOutline = booleanAdapter.fromJson(reader)
          if (subtitleOutline == null) {
              throw Util.unexpectedNull("subtitleOutline", "subtitleOutline", reader)
          }
          mask2 = mask2 and 0xfffffffe.toInt()
        }
        // Index 65 uses mask2 bit 1, constant 0xfffffffd.
        65 -> {
          subtitleBold = booleanAdapter.fromJson(reader)
          if (subtitleBold == null) {
              throw Util.unexpectedNull("subtitleBold", "subtitleBold", reader)
          }
          mask2 = mask2 and 0xfffffffd.toInt()
        }
        // Index 66 uses mask2 bit 2, constant 0xfffffffb.
        66 -> {
          subtitlePosition = stringAdapter.fromJson(reader)
          if (subtitlePosition == null) {
              throw Util.unexpectedNull("subtitlePosition", "subtitlePosition", reader)
          }
          mask2 = mask2 and 0xfffffffb.toInt()
        }
        // Index 67 uses mask2 bit 3, constant 0xfffffff7. subtitleDelayMs may be negative, and any
        // value in the Int range is kept as read.
        67 -> {
          subtitleDelayMs = intAdapter.fromJson(reader)
          if (subtitleDelayMs == null) {
              throw Util.unexpectedNull("subtitleDelayMs", "subtitleDelayMs", reader)
          }
          mask2 = mask2 and 0xfffffff7.toInt()
        }
        // Index 68 uses mask2 bit 4, constant 0xffffffef.
        68 -> {
          downloadQuality = stringAdapter.fromJson(reader)
          if (downloadQuality == null) {
              throw Util.unexpectedNull("downloadQuality", "downloadQuality", reader)
          }
          mask2 = mask2 and 0xffffffef.toInt()
        }
        // Index 69 uses mask2 bit 5, constant 0xffffffdf.
        69 -> {
          downloadLocation = stringAdapter.fromJson(reader)
          if (downloadLocation == null) {
              throw Util.unexpectedNull("downloadLocation", "downloadLocation", reader)
          }
          mask2 = mask2 and 0xffffffdf.toInt()
        }
        // Index 70 uses mask2 bit 6, constant 0xffffffbf. The String delegate does not check that
        // downloadCustomFolderUri is a valid URI.
        70 -> {
          downloadCustomFolderUri = stringAdapter.fromJson(reader)
          if (downloadCustomFolderUri == null) {
              throw Util.unexpectedNull("downloadCustomFolderUri", "downloadCustomFolderUri",
                  reader)
          }
          mask2 = mask2 and 0xffffffbf.toInt()
        }
        // Index 71 uses mask2 bit 7, constant 0xffffff7f.
        71 -> {
          wifiOnlyDownloads = booleanAdapter.fromJson(reader)
          if (wifiOnlyDownloads == null) {
              throw Util.unexpectedNull("wifiOnlyDownloads", "wifiOnlyDownloads", reader)
          }
          mask2 = mask2 and 0xffffff7f.toInt()
        }
        // Index 72 uses mask2 bit 8, constant 0xfffffeff. A concurrency of 0 or below is accepted
        // here as read.
        72 -> {
          downloadConcurrency = intAdapter.fromJson(reader)
          if (downloadConcurrency == null) {
              throw Util.unexpectedNull("downloadConcurrency", "downloadConcurrency", reader)
          }
          mask2 = mask2 and 0xfffffeff.toInt()
        }
        // Index 73 uses mask2 bit 9, constant 0xfffffdff.
        73 -> {
          downloadAutoNextCount = intAdapter.fromJson(reader)
          if (downloadAutoNextCount == null) {
              throw Util.unexpectedNull("downloadAutoNextCount", "downloadAutoNextCount", reader)
          }
          mask2 = mask2 and 0xfffffdff.toInt()
        }
        // Index 74 uses mask2 bit 10, constant 0xfffffbff. downloadSubtitles is a String here, not
        // a Boolean, so a JSON true fails the read.
        74 -> {
          downloadSubtitles = stringAdapter.fromJson(reader)
          if (downloadSubtitles == null) {
              throw Util.unexpectedNull("downloadSubtitles", "downloadSubtitles", reader)
          }
          mask2 = mask2 and 0xfffffbff.toInt()
        }
        // Index 75 uses mask2 bit 11, constant 0xfffff7ff.
        75 -> {
          downloadNotifications = booleanAdapter.fromJson(reader)
          if (downloadNotifications == null) {
              throw Util.unexpectedNull("downloadNotifications", "downloadNotifications", reader)
          }
          mask2 = mask2 and 0xfffff7ff.toInt()
        }
        // Index 76 uses mask2 bit 12, constant 0xffffefff.
        76 -> {
          downloadAutoDeleteWatched = booleanAdapter.fromJson(reader)
          if (downloadAutoDeleteWatched == null) {
              throw Util.unexpectedNull("downloadAutoDeleteWatched", "downloadAutoDeleteWatched",
                  reader)
          }
          mask2 = mask2 and 0xffffefff.toInt()
        }
        // Index 77 uses mask2 bit 13, constant 0xffffdfff.
        77 -> {
          downloadRetryCount = intAdapter.fromJson(reader)
          if (downloadRetryCount == null) {
              throw Util.unexpectedNull("downloadRetryCount", "downloadRetryCount", reader)
          }
          mask2 = mask2 and 0xffffdfff.toInt()
        }
        // Index 78 uses mask2 bit 14, constant 0xffffbfff.
        78 -> {
          downloadPreferredContainer = stringAdapter.fromJson(reader)
          if (downloadPreferredContainer == null) {
              throw Util.unexpectedNull("downloadPreferredContainer", "downloadPreferredContainer",
                  reader)
          }
          mask2 = mask2 and 0xffffbfff.toInt()
        }
        // Index 79 uses mask2 bit 15, constant 0xffff7fff.
        79 -> {
          downloadExportAfterFinish = booleanAdapter.fromJson(reader)
          if (downloadExportAfterFinish == null) {
              throw Util.unexpectedNull("downloadExportAfterFinish", "downloadExportAfterFinish",
                  reader)
          }
          mask2 = mask2 and 0xffff7fff.toInt()
        }
        // Index 80 uses mask2 bit 16, constant 0xfffeffff.
        80 -> {
          titleLanguagePreference = stringAdapter.fromJson(reader)
          if (titleLanguagePreference == null) {
              throw Util.unexpectedNull("titleLanguagePreference", "titleLanguagePreference", reader)
          }
          mask2 = mask2 and 0xfffeffff.toInt()
        }
        // Index 81 uses mask2 bit 17, constant 0xfffdffff.
        81 -> {
          continueWatchingOneCard = booleanAdapter.fromJson(reader)
          if (continueWatchingOneCard == null) {
              throw Util.unexpectedNull("continueWatchingOneCard", "continueWatchingOneCard",
                  reader)
          }
          mask2 = mask2 and 0xfffdffff.toInt()
        }
        // Index 82 uses mask2 bit 18, constant 0xfffbffff.
        82 -> {
          continueWatchingLimit = intAdapter.fromJson(reader)
          if (continueWatchingLimit == null) {
              throw Util.unexpectedNull("continueWatchingLimit", "continueWatchingLimit", reader)
          }
          mask2 = mask2 and 0xfffbffff.toInt()
        }
        // Index 83 uses mask2 bit 19, constant 0xfff7ffff.
        83 -> {
          continueWatchingShowNextEpisode = booleanAdapter.fromJson(reader)
          if (continueWatchingShowNextEpisode == null) {
              throw Util.unexpectedNull("continueWatchingShowNextEpisode",
                  "continueWatchingShowNextEpisode", reader)
          }
          mask2 = mask2 and 0xfff7ffff.toInt()
        }
        // Index 84 uses mask2 bit 20, constant 0xffefffff.
        84 -> {
          friendlySeasonLabels = booleanAdapter.fromJson(reader)
          if (friendlySeasonLabels == null) {
              throw Util.unexpectedNull("friendlySeasonLabels", "friendlySeasonLabels", reader)
          }
          mask2 = mask2 and 0xffefffff.toInt()
        }
        // Index 85 uses mask2 bit 21, constant 0xffdfffff. It is read independently of
        // friendlySeasonLabels just before it; neither value affects how the other is read.
        85 -> {
          seasonLabelStyle = stringAdapter.fromJson(reader)
          if (seasonLabelStyle == null) {
              throw Util.unexpectedNull("seasonLabelStyle", "seasonLabelStyle", reader)
          }
          mask2 = mask2 and 0xffdfffff.toInt()
        }
        // Index 86 uses mask2 bit 22, constant 0xffbfffff.
        86 -> {
          hideAdaptationLabel = booleanAdapter.fromJson(reader)
          if (hideAdaptationLabel == null) {
              throw Util.unexpectedNull("hideAdaptationLabel", "hideAdaptationLabel", reader)
          }
          mask2 = mask2 and 0xffbfffff.toInt()
        }
        // Index 87 uses mask2 bit 23, constant 0xff7fffff. A percentage of 150 is accepted,
        // because the only checks are that the value is a non-null Int.
        87 -> {
          markWatchedThresholdPercent = intAdapter.fromJson(reader)
          if (markWatchedThresholdPercent == null) {
              throw Util.unexpectedNull("markWatchedThresholdPercent",
                  "markWatchedThresholdPercent", reader)
          }
          mask2 = mask2 and 0xff7fffff.toInt()
        }
        // Index 88 uses mask2 bit 24, constant 0xfeffffff.
        88 -> {
          autoAddToMyListOnWatch = booleanAdapter.fromJson(reader)
          if (autoAddToMyListOnWatch == null) {
              throw Util.unexpectedNull("autoAddToMyListOnWatch", "autoAddToMyListOnWatch", reader)
          }
          mask2 = mask2 and 0xfeffffff.toInt()
        }
        // Index 89 uses mask2 bit 25, constant 0xfdffffff.
        89 -> {
          spoilerBlurCovers = booleanAdapter.fromJson(reader)
          if (spoilerBlurCovers == null) {
              throw Util.unexpectedNull("spoilerBlurCovers", "spoilerBlurCovers", reader)
          }
          mask2 = mask2 and 0xfdffffff.toInt()
        }
        // Index 90 uses mask2 bit 26, constant 0xfbffffff.
        90 -> {
          episodeLayout = stringAdapter.fromJson(reader)
          if (episodeLayout == null) {
              throw Util.unexpectedNull("episodeLayout", "episodeLayout", reader)
          }
          mask2 = mask2 and 0xfbffffff.toInt()
        }
        // Index 91 uses mask2 bit 27, constant 0xf7ffffff.
        91 -> {
          librarySortOrder = stringAdapter.fromJson(reader)
          if (librarySortOrder == null) {
              throw Util.unexpectedNull("librarySortOrder", "librarySortOrder", reader)
          }
          mask2 = mask2 and 0xf7ffffff.toInt()
        }
        // Index 92 uses mask2 bit 28, constant 0xefffffff.
        92 -> {
          showEpisodeLayoutHint = booleanAdapter.fromJson(reader)
          if (showEpisodeLayoutHint == null) {
              throw Util.unexpectedNull("showEpisodeLayoutHint", "showEpisodeLayoutHint", reader)
          }
          mask2 = mask2 and 0xefffffff.toInt()
        }
        // Index 93 uses mask2 bit 29, constant 0xdfffffff.
        93 -> {
          airingNotifications = booleanAdapter.fromJson(reader)
          if (airingNotifications == null) {
              throw Util.unexpectedNull("airingNotifications", "airingNotifications", reader)
          }
          mask2 = mask2 and 0xdfffffff.toInt()
        }
        // Index 94 uses mask2 bit 30, constant 0xbfffffff.
        94 -> {
          newEpisodeNotifications = booleanAdapter.fromJson(reader)
          if (newEpisodeNotifications == null) {
              throw Util.unexpectedNull("newEpisodeNotifications", "newEpisodeNotifications", reader)
          }
          mask2 = mask2 and 0xbfffffff.toInt()
        }
        95 -> {
          downloadNotificationsSound = booleanAdapter.fromJson(reader)
          if (downloadNotificationsSound == null) {
              throw Util.unexpectedNull("downloadNotificationsSound", "downloadNotificationsSound",
                  reader)
          }
          // Index 95 clears bit 31 of mask2. 0x7fffffff clears only the sign bit and is already an
          // Int.
          mask2 = mask2 and 0x7fffffff
        }
        // Index 96 uses mask3 bit 0, since 96 - 3 * 32 = 0, with constant 0xfffffffe. A lead of
        // -10 minutes is an ordinary Int and is stored unchanged.
        96 -> {
          notificationLeadMinutes = intAdapter.fromJson(reader)
          if (notificationLeadMinutes == null) {
              throw Util.unexpectedNull("notificationLeadMinutes", "notificationLeadMinutes", reader)
          }
          mask3 = mask3 and 0xfffffffe.toInt()
        }
        // Index 97 uses mask3 bit 1, constant 0xfffffffd.
        97 -> {
          downloadCompleteNotifications = booleanAdapter.fromJson(reader)
          if (downloadCompleteNotifications == null) {
              throw Util.unexpectedNull("downloadCompleteNotifications",
                  "downloadCompleteNotifications", reader)
          }
          mask3 = mask3 and 0xfffffffd.toInt()
        }
        // Index 98 uses mask3 bit 2, constant 0xfffffffb.
        98 -> {
          confirmDestructiveActions = booleanAdapter.fromJson(reader)
          if (confirmDestructiveActions == null) {
              throw Util.unexpectedNull("confirmDestructiveActions", "confirmDestructiveActions",
                  reader)
          }
          mask3 = mask3 and 0xfffffffb.toInt()
        }
        // Index 99 uses mask3 bit 3, constant 0xfffffff7.
        99 -> {
          confirmBeforeDeletingDownloads = booleanAdapter.fromJson(reader)
          if (confirmBeforeDeletingDownloads == null) {
              throw Util.unexpectedNull("confirmBeforeDeletingDownloads",
                  "confirmBeforeDeletingDownloads", reader)
          }
          mask3 = mask3 and 0xfffffff7.toInt()
        }
        // Index 100 uses mask3 bit 4, constant 0xffffffef.
        100 -> {
          warnBeforeAutoDeletingWatched = booleanAdapter.fromJson(reader)
          if (warnBeforeAutoDeletingWatched == null) {
              throw Util.unexpectedNull("warnBeforeAutoDeletingWatched",
                  "warnBeforeAutoDeletingWatched", reader)
          }
          mask3 = mask3 and 0xffffffef.toInt()
        }
        // Index 101 uses mask3 bit 5, constant 0xffffffdf.
        101 -> {
          adBlockEnabled = booleanAdapter.fromJson(reader)
          if (adBlockEnabled == null) {
              throw Util.unexpectedNull("adBlockEnabled", "adBlockEnabled", reader)
          }
          mask3 = mask3 and 0xffffffdf.toInt()
        }
        // Index 102 uses mask3 bit 6, constant 0xffffffbf.
        102 -> {
          incognitoMode = booleanAdapter.fromJson(reader)
          if (incognitoMode == null) {
              throw Util.unexpectedNull("incognitoMode", "incognitoMode", reader)
          }
          mask3 = mask3 and 0xffffffbf.toInt()
        }
        // Index 103 uses mask3 bit 7, constant 0xffffff7f.
        103 -> {
          hideFromRecents = booleanAdapter.fromJson(reader)
          if (hideFromRecents == null) {
              throw Util.unexpectedNull("hideFromRecents", "hideFromRecents", reader)
          }
          mask3 = mask3 and 0xffffff7f.toInt()
        }
        // Index 104 uses mask3 bit 8, constant 0xfffffeff.
        104 -> {
          blockScreenshots = booleanAdapter.fromJson(reader)
          if (blockScreenshots == null) {
              throw Util.unexpectedNull("blockScreenshots", "blockScreenshots", reader)
          }
          mask3 = mask3 and 0xfffffeff.toInt()
        }
        // Index 105 uses mask3 bit 9, constant 0xfffffdff. The accent is kept as text without
        // parsing.
        105 -> {
          themeAccent = stringAdapter.fromJson(reader)
          if (themeAccent == null) {
              throw Util.unexpectedNull("themeAccent", "themeAccent", reader)
          }
          mask3 = mask3 and 0xfffffdff.toInt()
        }
        // Index 106 uses mask3 bit 10, constant 0xfffffbff.
        106 -> {
          amoledMode = booleanAdapter.fromJson(reader)
          if (amoledMode == null) {
              throw Util.unexpectedNull("amoledMode", "amoledMode", reader)
          }
          mask3 = mask3 and 0xfffffbff.toInt()
        }
        // Index 107 uses mask3 bit 11, constant 0xfffff7ff.
        107 -> {
          reduceAnimations = booleanAdapter.fromJson(reader)
          if (reduceAnimations == null) {
              throw Util.unexpectedNull("reduceAnimations", "reduceAnimations", reader)
          }
          mask3 = mask3 and 0xfffff7ff.toInt()
        }
        // Index 108 uses mask3 bit 12, constant 0xffffefff.
        108 -> {
          cardCornerRadiusDp = intAdapter.fromJson(reader)
          if (cardCornerRadiusDp == null) {
              throw Util.unexpectedNull("cardCornerRadiusDp", "cardCornerRadiusDp", reader)
          }
          mask3 = mask3 and 0xffffefff.toInt()
        }
        // Index 109 uses mask3 bit 13, constant 0xffffdfff. A gridColumnsCount of 0 is stored as
        // read.
        109 -> {
          gridColumnsCount = intAdapter.fromJson(reader)
          if (gridColumnsCount == null) {
              throw Util.unexpectedNull("gridColumnsCount", "gridColumnsCount", reader)
          }
          mask3 = mask3 and 0xffffdfff.toInt()
        }
        // Index 110 uses mask3 bit 14, constant 0xffffbfff.
        110 -> {
          showRatingBadgesOnCards = booleanAdapter.fromJson(reader)
          if (showRatingBadgesOnCards == null) {
              throw Util.unexpectedNull("showRatingBadgesOnCards", "showRatingBadgesOnCards", reader)
          }
          mask3 = mask3 and 0xffffbfff.toInt()
        }
        // Index 111 uses mask3 bit 15, constant 0xffff7fff.
        111 -> {
          showEpisodeBadgesOnCards = booleanAdapter.fromJson(reader)
          if (showEpisodeBadgesOnCards == null) {
              throw Util.unexpectedNull("showEpisodeBadgesOnCards", "showEpisodeBadgesOnCards",
                  reader)
          }
          mask3 = mask3 and 0xffff7fff.toInt()
        }
        // Index 112 uses mask3 bit 16, constant 0xfffeffff.
        112 -> {
          showQualityBadgesOnCards = booleanAdapter.fromJson(reader)
          if (showQualityBadgesOnCards == null) {
              throw Util.unexpectedNull("showQualityBadgesOnCards", "showQualityBadgesOnCards",
                  reader)
          }
          mask3 = mask3 and 0xfffeffff.toInt()
        }
        // Index 113 uses mask3 bit 17, constant 0xfffdffff.
        113 -> {
          navBarStyle = stringAdapter.fromJson(reader)
          if (navBarStyle == null) {
              throw Util.unexpectedNull("navBarStyle", "navBarStyle", reader)
          }
          mask3 = mask3 and 0xfffdffff.toInt()
        }
        // Index 114 uses mask3 bit 18, constant 0xfffbffff.
        114 -> {
          uiDensity = stringAdapter.fromJson(reader)
          if (uiDensity == null) {
              throw Util.unexpectedNull("uiDensity", "uiDensity", reader)
          }
          mask3 = mask3 and 0xfffbffff.toInt()
        }
        // Index 115 uses mask3 bit 19, constant 0xfff7ffff. This is the last Float property; a
        // quoted "1.2" is parsed as a number too.
        115 -> {
          fontScaleMultiplier = floatAdapter.fromJson(reader)
          if (fontScaleMultiplier == null) {
              throw Util.unexpectedNull("fontScaleMultiplier", "fontScaleMultiplier", reader)
          }
          mask3 = mask3 and 0xfff7ffff.toInt()
        }
        // Index 116 uses mask3 bit 20, constant 0xffefffff.
        116 -> {
          username = stringAdapter.fromJson(reader)
          if (username == null) {
              throw Util.unexpectedNull("username", "username", reader)
          }
          mask3 = mask3 and 0xffefffff.toInt()
        }
        // Index 117 uses mask3 bit 21, constant 0xffdfffff. This is the only branch without a null
        // check, so "avatarPath": null is accepted, still clears the bit, and yields null rather
        // than the declared default.
        117 -> {
          avatarPath = nullableStringAdapter.fromJson(reader)
          mask3 = mask3 and 0xffdfffff.toInt()
        }
        // Index 118 uses mask3 bit 22, constant 0xffbfffff. Unlike avatarPath just before it,
        // avatarUrl is non-null and throws on a JSON null.
        118 -> {
          avatarUrl = stringAdapter.fromJson(reader)
          if (avatarUrl == null) {
              throw Util.unexpectedNull("avatarUrl", "avatarUrl", reader)
          }
          mask3 = mask3 and 0xffbfffff.toInt()
        }
        // Index 119 uses mask3 bit 23, constant 0xff7fffff. avatarSvgContent is read into memory
        // as a single String, whatever its length.
        119 -> {
          avatarSvgContent = stringAdapter.fromJson(reader)
          if (avatarSvgContent == null) {
              throw Util.unexpectedNull("avatarSvgContent", "avatarSvgContent", reader)
          }
          mask3 = mask3 and 0xff7fffff.toInt()
        }
        // Index 120 uses mask3 bit 24, constant 0xfeffffff.
        120 -> {
          profileBio = stringAdapter.fromJson(reader)
          if (profileBio == null) {
              throw Util.unexpectedNull("profileBio", "profileBio", reader)
          }
          mask3 = mask3 and 0xfeffffff.toInt()
        }
        // Index 121 uses mask3 bit 25, constant 0xfdffffff.
        121 -> {
          profileBannerColor = stringAdapter.fromJson(reader)
          if (profileBannerColor == null) {
              throw Util.unexpectedNull("profileBannerColor", "profileBannerColor", reader)
          }
          mask3 = mask3 and 0xfdffffff.toInt()
        }
        // Index 122 uses mask3 bit 26, constant 0xfbffffff.
        122 -> {
          malUsername = stringAdapter.fromJson(reader)
          if (malUsername == null) {
              throw Util.unexpectedNull("malUsername", "malUsername", reader)
          }
          mask3 = mask3 and 0xfbffffff.toInt()
        }
        // Index 123 uses mask3 bit 27, constant 0xf7ffffff.
        123 -> {
          anilistUsername = stringAdapter.fromJson(reader)
          if (anilistUsername == null) {
              throw Util.unexpectedNull("anilistUsername", "anilistUsername", reader)
          }
          mask3 = mask3 and 0xf7ffffff.toInt()
        }
        // Index 124 uses mask3 bit 28, constant 0xefffffff.
        124 -> {
          autoSyncOnOpen = booleanAdapter.fromJson(reader)
          if (autoSyncOnOpen == null) {
              throw Util.unexpectedNull("autoSyncOnOpen", "autoSyncOnOpen", reader)
          }
          mask3 = mask3 and 0xefffffff.toInt()
        }
        // Index 125 uses mask3 bit 29, constant 0xdfffffff.
        125 -> {
          chromecastEnabled = booleanAdapter.fromJson(reader)
          if (chromecastEnabled == null) {
              throw Util.unexpectedNull("chromecastEnabled", "chromecastEnabled", reader)
          }
          mask3 = mask3 and 0xdfffffff.toInt()
        }
        // Index 126 uses mask3 bit 30, constant 0xbfffffff.
        126 -> {
          chromecastDeviceName = stringAdapter.fromJson(reader)
          if (chromecastDeviceName == null) {
              throw Util.unexpectedNull("chromecastDeviceName", "chromecastDeviceName", reader)
          }
          mask3 = mask3 and 0xbfffffff.toInt()
        }
        127 -> {
          trackerSyncEnabled = booleanAdapter.fromJson(reader)
          if (trackerSyncEnabled == null) {
              throw Util.unexpectedNull("trackerSyncEnabled", "trackerSyncEnabled", reader)
          }
          // Index 127 clears bit 31 of mask3. Once this and the other 31 keys for mask3 have been
          // read, mask3 reaches 0.
          mask3 = mask3 and 0x7fffffff
        }
        // Index 128 uses mask4 bit 0. The last mask covers only indices 128 to 136, on bits 0 to
        // 8.
        128 -> {
          autoScrobbleEnabled = booleanAdapter.fromJson(reader)
          if (autoScrobbleEnabled == null) {
              throw Util.unexpectedNull("autoScrobbleEnabled", "autoScrobbleEnabled", reader)
          }
          mask4 = mask4 and 0xfffffffe.toInt()
        }
        // Index 129 uses mask4 bit 1, constant 0xfffffffd. The value is kept as plain String text;
        // this adapter neither checks nor transforms it.
        129 -> {
          anilistAuthToken = stringAdapter.fromJson(reader)
          if (anilistAuthToken == null) {
              throw Util.unexpectedNull("anilistAuthToken", "anilistAuthToken", reader)
          }
          mask4 = mask4 and 0xfffffffd.toInt()
        }
        // Index 130 uses mask4 bit 2, constant 0xfffffffb. It is handled the same way as the
        // String at index 129.
        130 -> {
          malAuthToken = stringAdapter.fromJson(reader)
          if (malAuthToken == null) {
              throw Util.unexpectedNull("malAuthToken", "malAuthToken", reader)
          }
          mask4 = mask4 and 0xfffffffb.toInt()
        }
        // Index 131 uses mask4 bit 3, constant 0xfffffff7.
        131 -> {
          scrobbleCompletionPercent = intAdapter.fromJson(reader)
          if (scrobbleCompletionPercent == null) {
              throw Util.unexpectedNull("scrobbleCompletionPercent", "scrobbleCompletionPercent",
                  reader)
          }
          mask4 = mask4 and 0xfffffff7.toInt()
        }
        // Index 132 uses mask4 bit 4, constant 0xffffffef.
        132 -> {
          discordRpcEnabled = booleanAdapter.fromJson(reader)
          if (discordRpcEnabled == null) {
              throw Util.unexpectedNull("discordRpcEnabled", "discordRpcEnabled", reader)
          }
          mask4 = mask4 and 0xffffffef.toInt()
        }
        // Index 133 uses mask4 bit 5, constant 0xffffffdf. The URL is stored as text with no
        // validation.
        133 -> {
          discordWebhookUrl = stringAdapter.fromJson(reader)
          if (discordWebhookUrl == null) {
              throw Util.unexpectedNull("discordWebhookUrl", "discordWebhookUrl", reader)
          }
          mask4 = mask4 and 0xffffffdf.toInt()
        }
        // Index 134 uses mask4 bit 6, constant 0xffffffbf.
        134 -> {
          audioOnlyBackgroundEnabled = booleanAdapter.fromJson(reader)
          if (audioOnlyBackgroundEnabled == null) {
              throw Util.unexpectedNull("audioOnlyBackgroundEnabled", "audioOnlyBackgroundEnabled",
                  reader)
          }
          mask4 = mask4 and 0xffffffbf.toInt()
        }
        // Index 135 uses mask4 bit 7, constant 0xffffff7f. airingReminderIds is a single String,
        // so a JSON array of ids fails the read.
        135 -> {
          airingReminderIds = stringAdapter.fromJson(reader)
          if (airingReminderIds == null) {
              throw Util.unexpectedNull("airingReminderIds", "airingReminderIds", reader)
          }
          mask4 = mask4 and 0xffffff7f.toInt()
        }
        // Index 136 uses mask4 bit 8, constant 0xfffffeff, the highest bit any branch clears. No
        // larger index can arrive, because selectName only returns a position in the 137-name
        // table or -1.
        136 -> {
          adultContentFilter = stringAdapter.fromJson(reader)
          if (adultContentFilter == null) {
              throw Util.unexpectedNull("adultContentFilter", "adultContentFilter", reader)
          }
          mask4 = mask4 and 0xfffffeff.toInt()
        }
      }
    }
    // Consumes the closing brace. Any earlier failure has already thrown, so reaching this line
    // means every name and value in the object was consumed.
    reader.endObject()
    // With every key seen, mask0 to mask3 are 0 (all 128 bits cleared) and mask4 is 0xfffffe00,
    // with bits 0 to 8 cleared and bits 9 to 31 still set. Any missing key leaves a bit set;
    // omitting only avatarPath, for example, leaves bit 21 of mask3 set and sends the read to the
    // reflective path.
    if (mask0 == 0 && mask1 == 0 && mask2 == 0 && mask3 == 0 && mask4 == 0xfffffe00.toInt()) {
      // Every bit cleared means every non-null local was assigned a checked non-null value, so
      // none of the !! assertions below can throw. avatarPath is passed as read, possibly null.
      // This path calls the primary constructor directly, with no reflection.
      return AppSettings(
        defaultServer = defaultServer!!,
        defaultLanguage = defaultLanguage!!,
        playbackQuality = playbackQuality!!,
        autoFailover = autoFailover!!,
        failoverServerCount = failoverServerCount!!,
        autoplay = autoplay!!,
        autoNextEpisode = autoNextEpisode!!,
        autoNextCountdownSec = autoNextCountdownSec!!,
        defaultPlaybackSpeed = defaultPlaybackSpeed!!,
        autoSkipIntro = autoSkipIntro!!,
        autoSkipOutro = autoSkipOutro!!,
        introSkipSeconds = introSkipSeconds!!,
        outroSkipSeconds = outroSkipSeconds!!,
        showSkipButtons = showSkipButtons!!,
        saveProgressEverySecond = saveProgressEverySecond!!,
        saveProgressIntervalSec = saveProgressIntervalSec!!,
        resumeThresholdSec = resumeThresholdSec!!,
        resumePromptEnabled = resumePromptEnabled!!,
        doubleTapSeekEnabled = doubleTapSeekEnabled!!,
        seekDurationSec = seekDurationSec!!,
        gestureVolumeEnabled = gestureVolumeEnabled!!,
        gestureBrightnessEnabled = gestureBrightnessEnabled!!,
        gestureHorizontalSeekEnabled = gestureHorizontalSeekEnabled!!,
        singleTapTogglesControls = singleTapTogglesControls!!,
        controlsAutoHideSec = controlsAutoHideSec!!,
        swipeUpDownOpensSettings = swipeUpDownOpensSettings!!,
        holdToSpeedEnabled = holdToSpeedEnabled!!,
        holdToSpeedMultiplier = holdToSpeedMultiplier!!,
        holdToSpeedHaptic = holdToSpeedHaptic!!,
        holdToSpeedShowBadge = holdToSpeedShowBadge!!,
        holdToSpeedZone = holdToSpeedZone!!,
        holdToSpeedSlowDown = holdToSpeedSlowDown!!,
        holdToSpeedSlowMultiplier = holdToSpeedSlowMultiplier!!,
        holdToSpeedRampUp = holdToSpeedRampUp!!,
        holdToSpeedBadgePosition = holdToSpeedBadgePosition!!,
        holdToSpeedKeepAfterRelease = holdToSpeedKeepAfterRelease!!,
        videoFitMode = videoFitMode!!,
        keepScreenOn = keepScreenOn!!,
        backgroundPlayback = backgroundPlayback!!,
        pipEnabled = pipEnabled!!,
        loudnessNormalization = loudnessNormalization!!,
        lockButtonEnabled = lockButtonEnabled!!,
        autoLockEnabled = autoLockEnabled!!,
        autoLockDelaySec = autoLockDelaySec!!,
        lockBlocksTouches = lockBlocksTouches!!,
        lockHapticFeedback = lockHapticFeedback!!,
        orientationLockMode = orientationLockMode!!,
        showLockedBadge = showLockedBadge!!,
        lockButtonSide = lockButtonSide!!,
        useLegacyPlayerLayout = useLegacyPlayerLayout!!,
        playerTopBarOrder = playerTopBarOrder!!,
        playerHiddenControls = playerHiddenControls!!,
        playerTransportPosition = playerTransportPosition!!,
        playerControlSize = playerControlSize!!,
        playerAccentOverride = playerAccentOverride!!,
        playerOverlayDimAlpha = playerOverlayDimAlpha!!,
        playerSeekbarStyle = playerSeekbarStyle!!,
        subtitlesEnabled = subtitlesEnabled!!,
        subtitleLanguage = subtitleLanguage!!,
        subtitleFetchEnabled = subtitleFetchEnabled!!,
        subtitleAutoMatch = subtitleAutoMatch!!,
        subtitleFontSizeSp = subtitleFontSizeSp!!,
        subtitleTextColor = subtitleTextColor!!,
        subtitleBackgroundColor = subtitleBackgroundColor!!,
        subtitleOutline = subtitleOutline!!,
        subtitleBold = subtitleBold!!,
        subtitlePosition = subtitlePosition!!,
        subtitleDelayMs = subtitleDelayMs!!,
        downloadQuality = downloadQuality!!,
        downloadLocation = downloadLocation!!,
        downloadCustomFolderUri = downloadCustomFolderUri!!,
        wifiOnlyDownloads = wifiOnlyDownloads!!,
        downloadConcurrency = downloadConcurrency!!,
        downloadAutoNextCount = downloadAutoNextCount!!,
        downloadSubtitles = downloadSubtitles!!,
        downloadNotifications = downloadNotifications!!,
        downloadAutoDeleteWatched = downloadAutoDeleteWatched!!,
        downloadRetryCount = downloadRetryCount!!,
        downloadPreferredContainer = downloadPreferredContainer!!,
        downloadExportAfterFinish = downloadExportAfterFinish!!,
        titleLanguagePreference = titleLanguagePreference!!,
        continueWatchingOneCard = continueWatchingOneCard!!,
        continueWatchingLimit = continueWatchingLimit!!,
        continueWatchingShowNextEpisode = continueWatchingShowNextEpisode!!,
        friendlySeasonLabels = friendlySeasonLabels!!,
        seasonLabelStyle = seasonLabelStyle!!,
        hideAdaptationLabel = hideAdaptationLabel!!,
        markWatchedThresholdPercent = markWatchedThresholdPercent!!,
        autoAddToMyListOnWatch = autoAddToMyListOnWatch!!,
        spoilerBlurCovers = spoilerBlurCovers!!,
        episodeLayout = episodeLayout!!,
        librarySortOrder = librarySortOrder!!,
        showEpisodeLayoutHint = showEpisodeLayoutHint!!,
        airingNotifications = airingNotifications!!,
        newEpisodeNotifications = newEpisodeNotifications!!,
        downloadNotificationsSound = downloadNotificationsSound!!,
        notificationLeadMinutes = notificationLeadMinutes!!,
        downloadCompleteNotifications = downloadCompleteNotifications!!,
        confirmDestructiveActions = confirmDestructiveActions!!,
        confirmBeforeDeletingDownloads = confirmBeforeDeletingDownloads!!,
        warnBeforeAutoDeletingWatched = warnBeforeAutoDeletingWatched!!,
        adBlockEnabled = adBlockEnabled!!,
        incognitoMode = incognitoMode!!,
        hideFromRecents = hideFromRecents!!,
        blockScreenshots = blockScreenshots!!,
        themeAccent = themeAccent!!,
        amoledMode = amoledMode!!,
        reduceAnimations = reduceAnimations!!,
        cardCornerRadiusDp = cardCornerRadiusDp!!,
        gridColumnsCount = gridColumnsCount!!,
        showRatingBadgesOnCards = showRatingBadgesOnCards!!,
        showEpisodeBadgesOnCards = showEpisodeBadgesOnCards!!,
        showQualityBadgesOnCards = showQualityBadgesOnCards!!,
        navBarStyle = navBarStyle!!,
        uiDensity = uiDensity!!,
        fontScaleMultiplier = fontScaleMultiplier!!,
        username = username!!,
        avatarPath = avatarPath,
        avatarUrl = avatarUrl!!,
        avatarSvgContent = avatarSvgContent!!,
        profileBio = profileBio!!,
        profileBannerColor = profileBannerColor!!,
        malUsername = malUsername!!,
        anilistUsername = anilistUsername!!,
        autoSyncOnOpen = autoSyncOnOpen!!,
        chromecastEnabled = chromecastEnabled!!,
        chromecastDeviceName = chromecastDeviceName!!,
        trackerSyncEnabled = trackerSyncEnabled!!,
        autoScrobbleEnabled = autoScrobbleEnabled!!,
        anilistAuthToken = anilistAuthToken!!,
        malAuthToken = malAuthToken!!,
        scrobbleCompletionPercent = scrobbleCompletionPercent!!,
        discordRpcEnabled = discordRpcEnabled!!,
        discordWebhookUrl = discordWebhookUrl!!,
        audioOnlyBackgroundEnabled = audioOnlyBackgroundEnabled!!,
        airingReminderIds = airingReminderIds!!,
        adultContentFilter = adultContentFilter!!
      )
    } else {
      // Looks up the constructor that takes the 137 property types in declaration order, then five
      // Int masks, then the marker type. Any mismatch with the parameters AppSettings declares
      // makes getDeclaredConstructor throw NoSuchMethodException on the first document with a
      // missing key. Boolean, Int and Float parameters must be given as primitive classes, because
      // the boxed classes would not match.
      val localConstructor: Constructor<AppSettings> = this.constructorRef ?:
          AppSettings::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Float::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Float::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, Float::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      // Stores the constructor for later calls. When it was already cached, this writes back the
      // same object.
      this.constructorRef = localConstructor
      // The arguments follow the type list: the 137 property values, then mask0 to mask4, then
      // null in the marker slot. Reflection unboxes the Boolean, Int and Float arguments, which is
      // why those locals never hold null. An exception thrown while AppSettings is being
      // constructed arrives wrapped in an InvocationTargetException.
      return localConstructor.newInstance(
          /* p1 = */ defaultServer, 
          /* p2 = */ defaultLanguage, 
          /* p3 = */ playbackQuality, 
          /* p4 = */ autoFailover, 
          /* p5 = */ failoverServerCount, 
          /* p6 = */ autoplay, 
          /* p7 = */ autoNextEpisode, 
          /* p8 = */ autoNextCountdownSec, 
          /* p9 = */ defaultPlaybackSpeed, 
          /* p10 = */ autoSkipIntro, 
          /* p11 = */ autoSkipOutro, 
          /* p12 = */ introSkipSeconds, 
          /* p13 = */ outroSkipSeconds, 
          /* p14 = */ showSkipButtons, 
          /* p15 = */ saveProgressEverySecond, 
          /* p16 = */ saveProgressIntervalSec, 
          /* p17 = */ resumeThresholdSec, 
          /* p18 = */ resumePromptEnabled, 
          /* p19 = */ doubleTapSeekEnabled, 
          /* p20 = */ seekDurationSec, 
          /* p21 = */ gestureVolumeEnabled, 
          /* p22 = */ gestureBrightnessEnabled, 
          /* p23 = */ gestureHorizontalSeekEnabled, 
          /* p24 = */ singleTapTogglesControls, 
          /* p25 = */ controlsAutoHideSec, 
          /* p26 = */ swipeUpDownOpensSettings, 
          /* p27 = */ holdToSpeedEnabled, 
          /* p28 = */ holdToSpeedMultiplier, 
          /* p29 = */ holdToSpeedHaptic, 
          /* p30 = */ holdToSpeedShowBadge, 
          /* p31 = */ holdToSpeedZone, 
          /* p32 = */ holdToSpeedSlowDown, 
          /* p33 = */ holdToSpeedSlowMultiplier, 
          /* p34 = */ holdToSpeedRampUp, 
          /* p35 = */ holdToSpeedBadgePosition, 
          /* p36 = */ holdToSpeedKeepAfterRelease, 
          /* p37 = */ videoFitMode, 
          /* p38 = */ keepScreenOn, 
          /* p39 = */ backgroundPlayback, 
          /* p40 = */ pipEnabled, 
          /* p41 = */ loudnessNormalization, 
          /* p42 = */ lockButtonEnabled, 
          /* p43 = */ autoLockEnabled, 
          /* p44 = */ autoLockDelaySec, 
          /* p45 = */ lockBlocksTouches, 
          /* p46 = */ lockHapticFeedback, 
          /* p47 = */ orientationLockMode, 
          /* p48 = */ showLockedBadge, 
          /* p49 = */ lockButtonSide, 
          /* p50 = */ useLegacyPlayerLayout, 
          /* p51 = */ playerTopBarOrder, 
          /* p52 = */ playerHiddenControls, 
          /* p53 = */ playerTransportPosition, 
          /* p54 = */ playerControlSize, 
          /* p55 = */ playerAccentOverride, 
          /* p56 = */ playerOverlayDimAlpha, 
          /* p57 = */ playerSeekbarStyle, 
          /* p58 = */ subtitlesEnabled, 
          /* p59 = */ subtitleLanguage, 
          /* p60 = */ subtitleFetchEnabled, 
          /* p61 = */ subtitleAutoMatch, 
          /* p62 = */ subtitleFontSizeSp, 
          /* p63 = */ subtitleTextColor, 
          /* p64 = */ subtitleBackgroundColor, 
          /* p65 = */ subtitleOutline, 
          /* p66 = */ subtitleBold, 
          /* p67 = */ subtitlePosition, 
          /* p68 = */ subtitleDelayMs, 
          /* p69 = */ downloadQuality, 
          /* p70 = */ downloadLocation, 
          /* p71 = */ downloadCustomFolderUri, 
          /* p72 = */ wifiOnlyDownloads, 
          /* p73 = */ downloadConcurrency, 
          /* p74 = */ downloadAutoNextCount, 
          /* p75 = */ downloadSubtitles, 
          /* p76 = */ downloadNotifications, 
          /* p77 = */ downloadAutoDeleteWatched, 
          /* p78 = */ downloadRetryCount, 
          /* p79 = */ downloadPreferredContainer, 
          /* p80 = */ downloadExportAfterFinish, 
          /* p81 = */ titleLanguagePreference, 
          /* p82 = */ continueWatchingOneCard, 
          /* p83 = */ continueWatchingLimit, 
          /* p84 = */ continueWatchingShowNextEpisode, 
          /* p85 = */ friendlySeasonLabels, 
          /* p86 = */ seasonLabelStyle, 
          /* p87 = */ hideAdaptationLabel, 
          /* p88 = */ markWatchedThresholdPercent, 
          /* p89 = */ autoAddToMyListOnWatch, 
          /* p90 = */ spoilerBlurCovers, 
          /* p91 = */ episodeLayout, 
          /* p92 = */ librarySortOrder, 
          /* p93 = */ showEpisodeLayoutHint, 
          /* p94 = */ airingNotifications, 
          /* p95 = */ newEpisodeNotifications, 
          /* p96 = */ downloadNotificationsSound, 
          /* p97 = */ notificationLeadMinutes, 
          /* p98 = */ downloadCompleteNotifications, 
          /* p99 = */ confirmDestructiveActions, 
          /* p100 = */ confirmBeforeDeletingDownloads, 
          /* p101 = */ warnBeforeAutoDeletingWatched, 
          /* p102 = */ adBlockEnabled, 
          /* p103 = */ incognitoMode, 
          /* p104 = */ hideFromRecents, 
          /* p105 = */ blockScreenshots, 
          /* p106 = */ themeAccent, 
          /* p107 = */ amoledMode, 
          /* p108 = */ reduceAnimations, 
          /* p109 = */ cardCornerRadiusDp, 
          /* p110 = */ gridColumnsCount, 
          /* p111 = */ showRatingBadgesOnCards, 
          /* p112 = */ showEpisodeBadgesOnCards, 
          /* p113 = */ showQualityBadgesOnCards, 
          /* p114 = */ navBarStyle, 
          /* p115 = */ uiDensity, 
          /* p116 = */ fontScaleMultiplier, 
          /* p117 = */ username, 
          /* p118 = */ avatarPath, 
          /* p119 = */ avatarUrl, 
          /* p120 = */ avatarSvgContent, 
          /* p121 = */ profileBio, 
          /* p122 = */ profileBannerColor, 
          /* p123 = */ malUsername, 
          /* p124 = */ anilistUsername, 
          /* p125 = */ autoSyncOnOpen, 
          /* p126 = */ chromecastEnabled, 
          /* p127 = */ chromecastDeviceName, 
          /* p128 = */ trackerSyncEnabled, 
          /* p129 = */ autoScrobbleEnabled, 
          /* p130 = */ anilistAuthToken, 
          /* p131 = */ malAuthToken, 
          /* p132 = */ scrobbleCompletionPercent, 
          /* p133 = */ discordRpcEnabled, 
          /* p134 = */ discordWebhookUrl, 
          /* p135 = */ audioOnlyBackgroundEnabled, 
          /* p136 = */ airingReminderIds, 
          /* p137 = */ adultContentFilter, 
          /* p138 = */ mask0, 
          /* p139 = */ mask1, 
          /* p140 = */ mask2, 
          /* p141 = */ mask3, 
          /* p142 = */ mask4, 
          /* p143 = */ null
      )
    }
  }

  /**
   * Writes every property without exception, including values equal to their defaults. The output
   * therefore always carries all 137 keys, except possibly avatarPath.
   */
  public override fun toJson(writer: JsonWriter, value_: AppSettings?) {
    // A null value is rejected here instead of being written as JSON null. Moshi's nullSafe()
    // wrapper handles null before this method is reached.
    if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

    // Keys are written in the same order as the name table. The reader accepts any order, so the
    // order only keeps the output predictable.
    writer.beginObject()
    writer.name("defaultServer")
    // Each property goes through the delegate for its type, so an adapter registered for String in
    // the Moshi instance also shapes how these values are written.
    stringAdapter.toJson(writer, value_.defaultServer)
    writer.name("defaultLanguage")
    stringAdapter.toJson(writer, value_.defaultLanguage)
    writer.name("playbackQuality")
    stringAdapter.toJson(writer, value_.playbackQuality)
    writer.name("autoFailover")
    booleanAdapter.toJson(writer, value_.autoFailover)
    writer.name("failoverServerCount")
    // Written as a whole JSON number, which the Int reader accepts back unchanged.
    intAdapter.toJson(writer, value_.failoverServerCount)
    writer.name("autoplay")
    booleanAdapter.toJson(writer, value_.autoplay)
    writer.name("autoNextEpisode")
    booleanAdapter.toJson(writer, value_.autoNextEpisode)
    writer.name("autoNextCountdownSec")
    intAdapter.toJson(writer, value_.autoNextCountdownSec)
    writer.name("defaultPlaybackSpeed")
    // Written as a JSON number. A NaN or infinite value makes a non-lenient writer throw.
    floatAdapter.toJson(writer, value_.defaultPlaybackSpeed)
    writer.name("autoSkipIntro")
    booleanAdapter.toJson(writer, value_.autoSkipIntro)
    writer.name("autoSkipOutro")
    booleanAdapter.toJson(writer, value_.autoSkipOutro)
    writer.name("introSkipSeconds")
    intAdapter.toJson(writer, value_.introSkipSeconds)
    writer.name("outroSkipSeconds")
    intAdapter.toJson(writer, value_.outroSkipSeconds)
    writer.name("showSkipButtons")
    booleanAdapter.toJson(writer, value_.showSkipButtons)
    writer.name("saveProgressEverySecond")
    booleanAdapter.toJson(writer, value_.saveProgressEverySecond)
    writer.name("saveProgressIntervalSec")
    intAdapter.toJson(writer, value_.saveProgressIntervalSec)
    writer.name("resumeThresholdSec")
    intAdapter.toJson(writer, value_.resumeThresholdSec)
    writer.name("resumePromptEnabled")
    booleanAdapter.toJson(writer, value_.resumePromptEnabled)
    writer.name("doubleTapSeekEnabled")
    booleanAdapter.toJson(writer, value_.doubleTapSeekEnabled)
    writer.name("seekDurationSec")
    intAdapter.toJson(writer, value_.seekDurationSec)
    writer.name("gestureVolumeEnabled")
    booleanAdapter.toJson(writer, value_.gestureVolumeEnabled)
    writer.name("gestureBrightnessEnabled")
    booleanAdapter.toJson(writer, value_.gestureBrightnessEnabled)
    writer.name("gestureHorizontalSeekEnabled")
    booleanAdapter.toJson(writer, value_.gestureHorizontalSeekEnabled)
    writer.name("singleTapTogglesControls")
    booleanAdapter.toJson(writer, value_.singleTapTogglesControls)
    writer.name("controlsAutoHideSec")
    intAdapter.toJson(writer, value_.controlsAutoHideSec)
    writer.name("swipeUpDownOpensSettings")
    booleanAdapter.toJson(writer, value_.swipeUpDownOpensSettings)
    writer.name("holdToSpeedEnabled")
    booleanAdapter.toJson(writer, value_.holdToSpeedEnabled)
    writer.name("holdToSpeedMultiplier")
    floatAdapter.toJson(writer, value_.holdToSpeedMultiplier)
    writer.name("holdToSpeedHaptic")
    booleanAdapter.toJson(writer, value_.holdToSpeedHaptic)
    writer.name("holdToSpeedShowBadge")
    booleanAdapter.toJson(writer, value_.holdToSpeedShowBadge)
    writer.name("holdToSpeedZone")
    // Written as plain text, exactly as stored, with no mapping of values.
    stringAdapter.toJson(writer, value_.holdToSpeedZone)
    writer.name("holdToSpeedSlowDown")
    booleanAdapter.toJson(writer, value_.holdToSpeedSlowDown)
    writer.name("holdToSpeedSlowMultiplier")
    floatAdapter.toJson(writer, value_.holdToSpeedSlowMultiplier)
    writer.name("holdToSpeedRampUp")
    booleanAdapter.toJson(writer, value_.holdToSpeedRampUp)
    writer.name("holdToSpeedBadgePosition")
    stringAdapter.toJson(writer, value_.holdToSpeedBadgePosition)
    writer.name("holdToSpeedKeepAfterRelease")
    booleanAdapter.toJson(writer, value_.holdToSpeedKeepAfterRelease)
    writer.name("videoFitMode")
    stringAdapter.toJson(writer, value_.videoFitMode)
    writer.name("keepScreenOn")
    booleanAdapter.toJson(writer, value_.keepScreenOn)
    writer.name("backgroundPlayback")
    booleanAdapter.toJson(writer, value_.backgroundPlayback)
    writer.name("pipEnabled")
    booleanAdapter.toJson(writer, value_.pipEnabled)
    writer.name("loudnessNormalization")
    booleanAdapter.toJson(writer, value_.loudnessNormalization)
    writer.name("lockButtonEnabled")
    booleanAdapter.toJson(writer, value_.lockButtonEnabled)
    writer.name("autoLockEnabled")
    booleanAdapter.toJson(writer, value_.autoLockEnabled)
    writer.name("autoLockDelaySec")
    intAdapter.toJson(writer, value_.autoLockDelaySec)
    writer.name("lockBlocksTouches")
    booleanAdapter.toJson(writer, value_.lockBlocksTouches)
    writer.name("lockHapticFeedback")
    booleanAdapter.toJson(writer, value_.lockHapticFeedback)
    writer.name("orientationLockMode")
    stringAdapter.toJson(writer, value_.orientationLockMode)
    writer.name("showLockedBadge")
    booleanAdapter.toJson(writer, value_.showLockedBadge)
    writer.name("lockButtonSide")
    stringAdapter.toJson(writer, value_.lockButtonSide)
    writer.name("useLegacyPlayerLayout")
    booleanAdapter.toJson(writer, value_.useLegacyPlayerLayout)
    writer.name("playerTopBarOrder")
    stringAdapter.toJson(writer, value_.playerTopBarOrder)
    writer.name("playerHiddenControls")
    stringAdapter.toJson(writer, value_.playerHiddenControls)
    writer.name("playerTransportPosition")
    stringAdapter.toJson(writer, value_.playerTransportPosition)
    writer.name("playerControlSize")
    stringAdapter.toJson(writer, value_.playerControlSize)
    writer.name("playerAccentOverride")
    stringAdapter.toJson(writer, value_.playerAccentOverride)
    writer.name("playerOverlayDimAlpha")
    // Written as the Float's decimal form, which reads back to the same Float through
    // floatAdapter.
    floatAdapter.toJson(writer, value_.playerOverlayDimAlpha)
    writer.name("playerSeekbarStyle")
    stringAdapter.toJson(writer, value_.playerSeekbarStyle)
    writer.name("subtitlesEnabled")
    booleanAdapter.toJson(writer, value_.subtitlesEnabled)
    writer.name("subtitleLanguage")
    stringAdapter.toJson(writer, value_.subtitleLanguage)
    writer.name("subtitleFetchEnabled")
    booleanAdapter.toJson(writer, value_.subtitleFetchEnabled)
    writer.name("subtitleAutoMatch")
    booleanAdapter.toJson(writer, value_.subtitleAutoMatch)
    writer.name("subtitleFontSizeSp")
    intAdapter.toJson(writer, value_.subtitleFontSizeSp)
    writer.name("subtitleTextColor")
    stringAdapter.toJson(writer, value_.subtitleTextColor)
    writer.name("subtitleBackgroundColor")
    stringAdapter.toJson(writer, value_.subtitleBackgroundColor)
    writer.name("subtitleOutline")
    booleanAdapter.toJson(writer, value_.subtitleOutline)
    writer.name("subtitleBold")
    booleanAdapter.toJson(writer, value_.subtitleBold)
    writer.name("subtitlePosition")
    stringAdapter.toJson(writer, value_.subtitlePosition)
    writer.name("subtitleDelayMs")
    intAdapter.toJson(writer, value_.subtitleDelayMs)
    writer.name("downloadQuality")
    stringAdapter.toJson(writer, value_.downloadQuality)
    writer.name("downloadLocation")
    stringAdapter.toJson(writer, value_.downloadLocation)
    writer.name("downloadCustomFolderUri")
    stringAdapter.toJson(writer, value_.downloadCustomFolderUri)
    writer.name("wifiOnlyDownloads")
    booleanAdapter.toJson(writer, value_.wifiOnlyDownloads)
    writer.name("downloadConcurrency")
    intAdapter.toJson(writer, value_.downloadConcurrency)
    writer.name("downloadAutoNextCount")
    intAdapter.toJson(writer, value_.downloadAutoNextCount)
    writer.name("downloadSubtitles")
    stringAdapter.toJson(writer, value_.downloadSubtitles)
    writer.name("downloadNotifications")
    booleanAdapter.toJson(writer, value_.downloadNotifications)
    writer.name("downloadAutoDeleteWatched")
    booleanAdapter.toJson(writer, value_.downloadAutoDeleteWatched)
    writer.name("downloadRetryCount")
    intAdapter.toJson(writer, value_.downloadRetryCount)
    writer.name("downloadPreferredContainer")
    stringAdapter.toJson(writer, value_.downloadPreferredContainer)
    writer.name("downloadExportAfterFinish")
    booleanAdapter.toJson(writer, value_.downloadExportAfterFinish)
    writer.name("titleLanguagePreference")
    stringAdapter.toJson(writer, value_.titleLanguagePreference)
    writer.name("continueWatchingOneCard")
    booleanAdapter.toJson(writer, value_.continueWatchingOneCard)
    writer.name("continueWatchingLimit")
    intAdapter.toJson(writer, value_.continueWatchingLimit)
    writer.name("continueWatchingShowNextEpisode")
    booleanAdapter.toJson(writer, value_.continueWatchingShowNextEpisode)
    writer.name("friendlySeasonLabels")
    booleanAdapter.toJson(writer, value_.friendlySeasonLabels)
    writer.name("seasonLabelStyle")
    stringAdapter.toJson(writer, value_.seasonLabelStyle)
    writer.name("hideAdaptationLabel")
    booleanAdapter.toJson(writer, value_.hideAdaptationLabel)
    writer.name("markWatchedThresholdPercent")
    intAdapter.toJson(writer, value_.markWatchedThresholdPercent)
    writer.name("autoAddToMyListOnWatch")
    booleanAdapter.toJson(writer, value_.autoAddToMyListOnWatch)
    writer.name("spoilerBlurCovers")
    booleanAdapter.toJson(writer, value_.spoilerBlurCovers)
    writer.name("episodeLayout")
    stringAdapter.toJson(writer, value_.episodeLayout)
    writer.name("librarySortOrder")
    stringAdapter.toJson(writer, value_.librarySortOrder)
    writer.name("showEpisodeLayoutHint")
    booleanAdapter.toJson(writer, value_.showEpisodeLayoutHint)
    writer.name("airingNotifications")
    booleanAdapter.toJson(writer, value_.airingNotifications)
    writer.name("newEpisodeNotifications")
    booleanAdapter.toJson(writer, value_.newEpisodeNotifications)
    writer.name("downloadNotificationsSound")
    booleanAdapter.toJson(writer, value_.downloadNotificationsSound)
    writer.name("notificationLeadMinutes")
    intAdapter.toJson(writer, value_.notificationLeadMinutes)
    writer.name("downloadCompleteNotifications")
    booleanAdapter.toJson(writer, value_.downloadCompleteNotifications)
    writer.name("confirmDestructiveActions")
    booleanAdapter.toJson(writer, value_.confirmDestructiveActions)
    writer.name("confirmBeforeDeletingDownloads")
    booleanAdapter.toJson(writer, value_.confirmBeforeDeletingDownloads)
    writer.name("warnBeforeAutoDeletingWatched")
    booleanAdapter.toJson(writer, value_.warnBeforeAutoDeletingWatched)
    writer.name("adBlockEnabled")
    booleanAdapter.toJson(writer, value_.adBlockEnabled)
    writer.name("incognitoMode")
    booleanAdapter.toJson(writer, value_.incognitoMode)
    writer.name("hideFromRecents")
    booleanAdapter.toJson(writer, value_.hideFromRecents)
    writer.name("blockScreenshots")
    booleanAdapter.toJson(writer, value_.blockScreenshots)
    writer.name("themeAccent")
    stringAdapter.toJson(writer, value_.themeAccent)
    writer.name("amoledMode")
    booleanAdapter.toJson(writer, value_.amoledMode)
    writer.name("reduceAnimations")
    booleanAdapter.toJson(writer, value_.reduceAnimations)
    writer.name("cardCornerRadiusDp")
    intAdapter.toJson(writer, value_.cardCornerRadiusDp)
    writer.name("gridColumnsCount")
    intAdapter.toJson(writer, value_.gridColumnsCount)
    writer.name("showRatingBadgesOnCards")
    booleanAdapter.toJson(writer, value_.showRatingBadgesOnCards)
    writer.name("showEpisodeBadgesOnCards")
    booleanAdapter.toJson(writer, value_.showEpisodeBadgesOnCards)
    writer.name("showQualityBadgesOnCards")
    booleanAdapter.toJson(writer, value_.showQualityBadgesOnCards)
    writer.name("navBarStyle")
    stringAdapter.toJson(writer, value_.navBarStyle)
    writer.name("uiDensity")
    stringAdapter.toJson(writer, value_.uiDensity)
    writer.name("fontScaleMultiplier")
    floatAdapter.toJson(writer, value_.fontScaleMultiplier)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("avatarPath")
    // Written through the nullable delegate. A null avatarPath becomes JSON null only when the
    // writer serializes nulls; otherwise the key is dropped. Reading such output back leaves bit
    // 21 of mask3 set and uses the declared default.
    nullableStringAdapter.toJson(writer, value_.avatarPath)
    writer.name("avatarUrl")
    stringAdapter.toJson(writer, value_.avatarUrl)
    writer.name("avatarSvgContent")
    stringAdapter.toJson(writer, value_.avatarSvgContent)
    writer.name("profileBio")
    stringAdapter.toJson(writer, value_.profileBio)
    writer.name("profileBannerColor")
    stringAdapter.toJson(writer, value_.profileBannerColor)
    writer.name("malUsername")
    stringAdapter.toJson(writer, value_.malUsername)
    writer.name("anilistUsername")
    stringAdapter.toJson(writer, value_.anilistUsername)
    writer.name("autoSyncOnOpen")
    booleanAdapter.toJson(writer, value_.autoSyncOnOpen)
    writer.name("chromecastEnabled")
    booleanAdapter.toJson(writer, value_.chromecastEnabled)
    writer.name("chromecastDeviceName")
    stringAdapter.toJson(writer, value_.chromecastDeviceName)
    writer.name("trackerSyncEnabled")
    booleanAdapter.toJson(writer, value_.trackerSyncEnabled)
    writer.name("autoScrobbleEnabled")
    booleanAdapter.toJson(writer, value_.autoScrobbleEnabled)
    writer.name("anilistAuthToken")
    // Written verbatim, like any other String property.
    stringAdapter.toJson(writer, value_.anilistAuthToken)
    writer.name("malAuthToken")
    stringAdapter.toJson(writer, value_.malAuthToken)
    writer.name("scrobbleCompletionPercent")
    intAdapter.toJson(writer, value_.scrobbleCompletionPercent)
    writer.name("discordRpcEnabled")
    booleanAdapter.toJson(writer, value_.discordRpcEnabled)
    writer.name("discordWebhookUrl")
    // The text is written unchanged into the output object.
    stringAdapter.toJson(writer, value_.discordWebhookUrl)
    writer.name("audioOnlyBackgroundEnabled")
    booleanAdapter.toJson(writer, value_.audioOnlyBackgroundEnabled)
    writer.name("airingReminderIds")
    stringAdapter.toJson(writer, value_.airingReminderIds)
    writer.name("adultContentFilter")
    stringAdapter.toJson(writer, value_.adultContentFilter)
    // With every key present, reading this output back clears all 137 bits and takes the
    // direct-constructor path in fromJson.
    writer.endObject()
  }
}
