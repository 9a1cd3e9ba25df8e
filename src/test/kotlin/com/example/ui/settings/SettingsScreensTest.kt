/*
 * Renders each settings screen with the real repository and changes its controls by text or by
 * test tag. Results are read through stored(), a fresh SettingsManager over the same preferences,
 * so only persisted changes pass. slide() drives sliders through the SetProgress semantics action
 * with a raw value. Resets are checked both behind the confirmation dialog and with confirmation
 * off. The download test builds AnimeDownloadManager itself and checks that the chosen concurrency
 * and folder govern real transfers from a loopback HTTP server, and the last test checks
 * IntSliderRow's rounding.
 */
package com.example.ui.settings

import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.data.download.AnimeDownloadManager
import com.example.data.local.AppDatabase
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.MyApplicationTheme
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/**
 * Each settings screen rendered with the real repository: what the user changes is what a new
 * SettingsManager reads back, resets restore defaults behind their confirmation, and the download
 * choices are what AnimeDownloadManager then does.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AnimeRepository(context)

    /**
     * Wraps any screen in the app theme with its default settings.
     */
    private fun show(screen: @androidx.compose.runtime.Composable () -> Unit) =
        compose.setContent { MyApplicationTheme { screen() } }

    /**
     * Scrolls the node into view before tapping, so rows lower down a scrollable screen can be
     * reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each slider's test tag equals its title. SetProgress is given the target in the slider's own
     * units, for example 30 for a 30-second seek step.
     */
    private fun slide(title: String, value: Float) =
        compose.onNodeWithTag(title).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** What the next launch would read: a new manager over the same preferences. */
    private fun stored(): AppSettings = SettingsManager(context).settings

    @Test
    fun playerSettingsAreStoredAndResetBehindConfirm() {
        show { PlayerSettingsScreen(repo, onBackClick = {}) }
        // Double-tap seek starts on, so one tap turns it off, and the stored list below expects
        // false.
        click("Double Tap To Seek")
        click("AllAnime")
        click("Cover")
        slide("Seek Step", 30f)
        compose.onNodeWithText("Cover").assertIsSelected()
        stored().let {
            assertEquals(listOf(false, "allanime", "Cover", 30), listOf(it.doubleTapSeekEnabled, it.defaultServer, it.videoFitMode, it.seekDurationSec))
        }

        // Confirmation is on by default: Cancel keeps the settings, Reset restores them.
        click("Reset Player Preferences")
        compose.onNodeWithText("Cancel").performClick()
        assertEquals("allanime", stored().defaultServer)
        click("Reset Player Preferences")
        compose.onNodeWithText("Reset").performClick()
        compose.onNodeWithText("Double Tap To Seek").assertIsOn()
        // The whole stored object must equal DEFAULT, so the reset has to restore every field, not
        // only the ones changed here.
        assertEquals(AppSettings.DEFAULT, stored())
    }

    @Test
    fun subtitleSettingsAreStoredAndResetAtOnceWithoutConfirm() {
        // Turning confirmation off first makes the reset act on the first tap. The check that
        // follows proves no dialog appeared.
        repo.settingsManager.update { it.copy(confirmDestructiveActions = false) }
        show { SubtitleSettingsScreen(repo, onBackClick = {}) }
        click("Bold Text")
        click("Yellow")
        slide("Subtitle Size", 22f)
        stored().let { assertEquals(listOf(true, "Yellow", 22), listOf(it.subtitleBold, it.subtitleTextColor, it.subtitleFontSizeSp)) }

        click("Reset Subtitle Settings")
        compose.onNodeWithText("Reset subtitle settings?").assertDoesNotExist()
        compose.onNodeWithText("Bold Text").assertIsOff()
        // White, size 16 and not bold are the values the reset must bring back.
        stored().let { assertEquals(listOf(false, "White", 16), listOf(it.subtitleBold, it.subtitleTextColor, it.subtitleFontSizeSp)) }
    }

    @Test
    fun librarySettingsAreStored() {
        show { LibrarySettingsScreen(repo, onBackClick = {}) }
        click("Blur unseen episode covers")
        click("Japanese")
        slide("Mark as watched at", 75f)
        stored().let {
            assertEquals(listOf(true, "Japanese", 75), listOf(it.spoilerBlurCovers, it.titleLanguagePreference, it.markWatchedThresholdPercent))
        }
    }

    @Test
    fun notificationSettingsAreStored() {
        show { NotificationSettingsScreen(repo, onBackClick = {}) }
        click("Block screenshots")
        slide("Remind me early", 30f)
        // The label follows the slider, so a value of 30 reads as 30 min before.
        compose.onNodeWithText("30 min before").assertExists()
        stored().let { assertEquals(listOf(true, 30), listOf(it.blockScreenshots, it.notificationLeadMinutes)) }
    }

    @Test
    fun confirmationSettingsAreStored() {
        show { ConfirmationsSettingsScreen(repo, onBackClick = {}) }
        click("Confirm destructive actions")
        click("Warn before auto-deleting watched")
        // Each tap flips one toggle. Destructive-action confirmation goes from on to off and the
        // auto-delete warning ends up false, while the download-deletion confirmation is untouched
        // and reads true.
        stored().let { assertEquals(listOf(false, true, false), listOf(it.confirmDestructiveActions, it.confirmBeforeDeletingDownloads, it.warnBeforeAutoDeletingWatched)) }
    }

    @Test
    fun playgroundHidesReordersPreviewsAndResets() {
        show { CustomizationPlaygroundScreen(repo, onBack = {}) }
        // Reads the preview bar's buttons in order, each by its single content description.
        fun preview() = compose.onNodeWithTag("preview_top_bar").onChildren().fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.ContentDescription].single() }
        // Hiding subtitles removes them from the preview only. The stored order still lists them,
        // and playerHiddenControls records the hiding separately.
        compose.onNodeWithTag("show_subtitles").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Move Speed up").performScrollTo().performClick()
        click("Right")
        stored().let {
            // Moving Speed up puts it ahead of subtitles, which gives audio,speed,subtitles and
            // then the rest.
            assertEquals("audio,speed,subtitles,servers,fit,episodes,pip,fullscreen", it.playerTopBarOrder)
            assertEquals(listOf("subtitles", "Right"), listOf(it.playerHiddenControls, it.lockButtonSide))
        }
        // The preview skips the hidden subtitles entry, so Servers comes straight after Speed.
        assertEquals(listOf("Audio", "Speed", "Servers", "Fit"), preview().take(4))

        click("Reset Player Layout")
        compose.onNodeWithText("Reset").performClick()
        assertEquals(AppSettings.DEFAULT, stored())
        // After the reset, subtitles are visible again, back between Audio and Speed.
        assertEquals(listOf("Audio", "Subtitles", "Speed"), preview().take(3))
    }

    @Test
    fun downloadLocationAndConcurrencyAreWhatTheManagerUses() {
        show { DownloadSettingsScreen(repo, onBack = {}) }
        click("Downloads folder")
        // A concurrency of 1 leaves one permit, which the gated transfers below depend on.
        slide("Downloads at once", 1f)
        click("Delete watched episodes")
        stored().let { assertEquals(listOf("Downloads folder", 1, true), listOf(it.downloadLocation, it.downloadConcurrency, it.downloadAutoDeleteWatched)) }

        // A loopback server holds every file until the gate opens, so a second download waits
        // for the one permit while the first is running.
        val gate = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                gate.await()
                // 512 declares the exact length of the body written next.
                ex.sendResponseHeaders(200, 512)
                ex.responseBody.use { it.write(ByteArray(512) { 1 }) }
            }
            // A cached pool gives each request its own thread, so a handler blocked on the gate
            // does not stop the second request from being accepted.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        try {
            // Built over the same database and settings manager, so it reads the concurrency of 1
            // and the Downloads folder choice just stored.
            val manager = AnimeDownloadManager(context, AppDatabase.getInstance(context), repo.settingsManager)
            val anime = Anime(id = "dl", title = "Gate Show", coverImage = "", bannerImage = "", synopsis = "", status = "FINISHED", totalEpisodes = 2, genres = "")
            val url = "http://127.0.0.1:${server.address.port}/ep"
            (1..2).forEach { manager.enqueueDownload(anime, Episode("dl_$it", "dl", it, "Episode $it", ""), streamUrl = "$url$it") }
            fun status(n: Int) = runBlocking { repo.downloadDao.getDownloadById("dl_$n")?.status }
            // Sorting makes the check independent of order, since either episode may hold the
            // permit.
            fun statuses() = (1..2).map { status(it).orEmpty() }.sorted()
            compose.waitUntil(5_000) { AnimeDownloadManager.STATUS_DOWNLOADING in statuses() }
            // The pause gives a second transfer time to start if it could, so seeing QUEUED
            // afterwards is meaningful.
            Thread.sleep(300)
            assertEquals(listOf(AnimeDownloadManager.STATUS_DOWNLOADING, AnimeDownloadManager.STATUS_QUEUED), statuses())
            // Releasing the gate lets both transfers finish, with the queued one starting once the
            // first frees the permit.
            gate.countDown()
            // "Downloads folder" copies each finished file into the public Movies collection, after
            // the row is marked completed.
            fun exported() = shadowOf(context.contentResolver).insertStatements
                .map { it.contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH) }
            // The finished toast waits for the main looper, which only runs when the test idles it.
            compose.waitUntil(10_000) {
                // Idling inside the condition runs the posted main-thread work on every poll.
                shadowOf(Looper.getMainLooper()).idle()
                statuses().all { it == AnimeDownloadManager.STATUS_COMPLETED } && exported().size >= 2
            }
            // Each relative path is the Movies folder, an app folder and the title with its space
            // turned into an underscore.
            assertEquals(listOf("Movies/Zenith-Anime/Gate_Show", "Movies/Zenith-Anime/Gate_Show"), exported())
        } finally {
            // Opening the gate again releases any handler still waiting after a failed assertion,
            // so no thread stays blocked when the server stops.
            gate.countDown()
            server.stop(0)
        }
    }

    @Test
    fun intSliderRowStoresWholeNumbers() {
        var stored = 0
        compose.setContent {
            val value = remember { mutableIntStateOf(3) }
            // The range 1 to 10 and the suffix " eps" give labels such as 8 eps.
            IntSliderRow("Count", "", value.intValue, 1f..10f, " eps", 0) { value.intValue = it; stored = it }
        }
        // 7.6 is rounded to 8, not cut to 7, and both the label and the callback receive 8.
        compose.onNodeWithTag("Count").performSemanticsAction(SemanticsActions.SetProgress) { it(7.6f) }
        compose.onNodeWithText("8 eps").assertExists()
        assertEquals(8, stored)
    }
}
