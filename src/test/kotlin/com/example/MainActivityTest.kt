/*
 * Drives the real MainActivity under Robolectric while CatalogStub and StreamHostsStub run on
 * loopback; both are started before and stopped after every test. Tests open the activity through
 * launch, which can deliver a link as a VIEW intent, and poll with waitFor, which advances
 * main-looper time on each check so that delayed effects such as the splash can finish. Assertions
 * read the Compose semantics tree, the window flags, and what the app stored in the repository.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.SettingsManager
import com.example.data.model.UsageStatsCalculator
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.stubs.StreamHostsStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app shell through the real MainActivity, with the stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    // Effects run on the main thread, as the app's own Recomposer runs them.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * The tests build AnimeRepository and SettingsManager on this same application context to seed
     * settings and read back what the app recorded.
     */
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var catalog: CatalogStub
    private lateinit var hosts: StreamHostsStub

    /**
     * Each test gets freshly started servers.
     */
    @Before
    fun start() {
        catalog = CatalogStub.start()
        hosts = StreamHostsStub().start()
    }

    @After
    fun stop() {
        hosts.stop()
        catalog.stop()
    }

    /**
     * Callers wrap the scenario in use, so each activity is closed before the next launch; the
     * deep-link test launches three in a row.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
        // Only a non-null link changes the intent, turning it into an ACTION_VIEW intent with the
        // link as its data.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch(intent)
    }

    /** Waits for [condition], letting main-looper time pass so that delays in effects (the splash) run. */
    private fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Each poll lets 100 ms of main-looper time pass before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun waitForText(text: String) = waitFor {
        // The match is by substring, so "Episode 3" is also found inside a longer label.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The splash draws the logo in the middle of the screen; Home's own logo sits in its top bar. */
    private fun splashLogoShown() = compose.onAllNodesWithContentDescription("Zenith Anime Logo")
        .fetchSemanticsNodes().any { it.boundsInRoot.top > 200f }

    @Test
    fun launchShowsSplashThenHomeWithTheBottomBar() {
        // Freezing the Compose clock lets the test see the splash at 200 ms, before its delay
        // ends. Turning autoAdvance back on lets it finish.
        compose.mainClock.autoAdvance = false
        launch().use {
            compose.mainClock.advanceTimeBy(200)
            assertTrue(splashLogoShown())
            compose.mainClock.autoAdvance = true
            waitForText("Top 10 Trending This Week")
            // Home text can appear while the splash is still up, so the test separately waits for
            // the centred logo to go.
            waitFor(5_000) { !splashLogoShown() }
            listOf("Home", "Schedule", "My List", "Download", "Profile").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    /**
     * When a label matches several nodes, the last one fetched is clicked. With no match the index
     * is -1 and the lookup fails.
     */
    private fun tapTab(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().let {
        compose.onAllNodesWithText(label)[it.size - 1].performClick()
    }

    @Test
    fun bottomTabsOpenTheirScreensAndTheBarHidesOnSettings() {
        launch().use {
            waitForText("Top 10 Trending This Week")
            // The Schedule screen is recognised by its refresh button's content description.
            tapTab("Schedule"); waitFor { compose.onAllNodesWithContentDescription("Refresh schedule").fetchSemanticsNodes().isNotEmpty() }
            tapTab("My List"); waitForText("All Saved")
            tapTab("Download"); waitForText("Device Storage")
            tapTab("Profile"); waitForText("Usage stats")
            // The Subtitles entry may sit below the visible part of Profile, so it is scrolled
            // into view first.
            compose.onNodeWithText("Subtitles").performScrollTo().performClick()
            waitForText("Language, appearance and timing")
            // No "Schedule" node at all means the bottom bar is hidden on the settings page.
            compose.onAllNodesWithText("Schedule").assertCountEquals(0)
        }
    }

    @Test
    fun deepLinksOpenDetailsOrThePlayerAndOthersChangeNothing() {
        // A custom-scheme link to anime 1005 opens its details, and Home is never shown.
        launch("zenithanime://anime/1005").use {
            waitForText("Dragon of Steel")
            compose.onAllNodesWithText("Top 10 Trending This Week").assertCountEquals(0)
        }
        // An https watch link carries both the anime id and the episode number, 1001 and 3.
        launch("https://zenith-anime.example/watch/1001/3").use { scenario ->
            waitForText("Episode 3")
        }
        // A link to another host leaves the normal start in place, so Home appears.
        launch("https://example.org/news/1").use {
            waitForText("Top 10 Trending This Week")
        }
    }

    @Test
    fun foregroundTimeAndANewSessionAreRecorded() {
        val repo = AnimeRepository(context)
        launch().use { scenario ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            scenario.moveToState(Lifecycle.State.CREATED)
            val today = UsageStatsCalculator.localDateKey()
            // This is polled because the usage row may be written only after the stop. 20 idled
            // seconds should give appTimeSec 20 with exactly one session.
            waitFor(5_000) { runBlocking { repo.usageStatsDao.getDailyUsageByDate(today) }?.appTimeSec == 20L }
            assertEquals(1, runBlocking { repo.usageStatsDao.getDailyUsageByDate(today) }!!.sessionsCount)
        }
    }

    @Test
    fun blockScreenshotsSetsFlagSecure() {
        launch().use { scenario ->
            fun secure() = run { var f = 0; scenario.onActivity { f = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }; f != 0 }
            waitForText("Top 10 Trending This Week")
            // Screenshots are allowed by default, so FLAG_SECURE is clear on Home.
            assertFalse(secure())
            tapTab("Profile"); waitForText("Usage stats")
            // The Block screenshots switch sits on the Notifications page opened from Profile.
            compose.onNodeWithText("Notifications").performScrollTo().performClick()
            waitForText("Block screenshots")
            compose.onNodeWithText("Block screenshots").performScrollTo().performClick()
            waitFor(5_000) { secure() }
        }
    }

    @Test
    fun autoSyncOnOpenImportsTheUsersList() {
        // The stored MAL username has spaces around it, so the auto-sync has to find the user
        // despite them.
        SettingsManager(context).update { it.copy(autoSyncOnOpen = true, malUsername = " stargazer_mal ") }
        val repo = AnimeRepository(context)
        launch().use {
            // Five entries is the size of that user's MAL list.
            waitFor { runBlocking { repo.watchlist.first() }.size == 5 }
            // The entry with MAL id 5010 must come in with its DROPPED status.
            assertEquals("DROPPED", runBlocking { repo.watchlist.first() }.single { it.malId == "5010" }.watchStatus)
        }
    }
}
