/*
 * Drives ScheduleScreen against the real repository and CatalogStub. show() composes the screen
 * under a theme fed by repo.settings. selectDayIn() turns an hour offset into a calendar day and
 * taps that day's chip, and shown() is an existence probe that does not fail, used inside
 * waitUntil. The tests cover picking a day, falling back to watchlisted titles when the catalogue
 * cannot be reached, and arming, cancelling and firing an airing reminder through Robolectric's
 * AlarmManager and NotificationManager shadows.
 */
package com.example.ui.schedule

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/**
 * The schedule screen over the real repository and the catalogue stand-in, whose releasing titles
 * 1002, 1004 and 1009 air 150 h and 6 h before its start and 20, 44 and 140 h after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ScheduleScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = AnimeRepository(context)

    private fun show() = compose.setContent {
        // Settings are collected as state, so the theme recomposes whenever the repository's
        // settings change.
        val settings by repo.settings.collectAsState()
        MyApplicationTheme(appSettings = settings) { ScheduleScreen(repo, onAnimeClick = {}, onSearchClick = {}) }
    }

    /** Taps the strip's chip for the day [hours] from now. */
    private fun selectDayIn(hours: Long) {
        // Converts the offset to a local date in the device zone. For example, 44 h from 10:00 on
        // a Monday is 06:00 on Wednesday, so Wednesday's chip is picked.
        val day = Instant.now().plusSeconds(hours * 3600).atZone(ZoneId.systemDefault()).toLocalDate()
        // Matches chips only by the day-of-month number, so any node whose text is exactly that
        // number qualifies.
        val label = hasText(day.dayOfMonth.toString())
        // The first node that offers scroll-to-index is taken as the day strip. Scrolling it
        // brings a chip that is off screen into reach before the click.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(label)
        compose.onNode(label).performClick()
    }

    /**
     * Unlike assertExists, this returns false instead of throwing, so it can sit inside waitUntil
     * conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun selectedDayShowsItsAiringTitlesAndSwitchingDayChangesThem() {
        val stub = CatalogStub.start()
        try {
            show()
            selectDayIn(44)
            // Episodes 9, 6 and 12 of the three titles air 44 h after the start.
            compose.waitUntil(5_000) { shown("Episode 12") }
            listOf("Iron Academy", "Magic Cooking Club", "Shadow Blade", "Episode 9", "Episode 6").forEach { assertTrue(it, shown(it)) }

            selectDayIn(140)
            // Requiring both conditions proves the list was replaced for the new day, not just
            // extended.
            compose.waitUntil(5_000) { shown("Episode 13") && !shown("Episode 12") }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun fallsBackToStoredTitlesWhenTheCatalogueIsDown() {
        CatalogStub.start().stop() // the catalogue URL now names a closed loopback port
        // Today's three-letter English weekday name, such as Mon, is stored as the title's
        // scheduleDay, so it should appear without picking a day.
        val today = SimpleDateFormat("EEE", Locale.ENGLISH).format(Date())
        val stored = Anime(id = "77", title = "Stored Show", coverImage = "", bannerImage = "", synopsis = "", scheduleDay = today)
        // Watchlisting the title puts it into local storage, which is all the screen can show
        // while the catalogue is unreachable.
        runBlocking { repo.toggleWatchlist(stored.id, true, stored) }
        show()
        compose.waitUntil(5_000) { shown("Stored Show") }
    }

    @Test
    fun reminderArmsAnAlarmWhoseFiringPostsTheNotificationAndRecordAndTurningItOffCancelsIt() {
        val stub = CatalogStub.start()
        try {
            // Makes the shadow report that exact alarms may be scheduled before the reminder is
            // armed.
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            show()
            selectDayIn(44)
            compose.waitUntil(5_000) { shown("Remind Me") }
            compose.onAllNodesWithText("Remind Me").onFirst().performClick()
            compose.waitUntil(5_000) { shown("Alert On") }

            // single() also asserts that the tap armed exactly one alarm.
            val alarm = alarms.scheduledAlarms.single()
            // Armed the default 15 minutes before the airing 44 h from now.
            val airsAt = System.currentTimeMillis() + 44 * 3_600_000L
            // Example: an airing at now plus 44 h with the 15-minute lead gives a trigger near now
            // plus 43 h 45 min. The one-minute tolerance absorbs the time passed since the screen
            // loaded.
            assertTrue(Math.abs(alarm.triggerAtTime + 15 * 60_000L - airsAt) < 60_000L)

            compose.onNodeWithText("Alert On").performClick()
            compose.waitUntil(5_000) { alarms.scheduledAlarms.isEmpty() }
            // Turning the alert off must clear the stored reminder ids as well as cancel the
            // alarm.
            assertEquals("", repo.settingsManager.settings.airingReminderIds)

            compose.onAllNodesWithText("Remind Me").onFirst().performClick()
            compose.waitUntil(5_000) { alarms.scheduledAlarms.isNotEmpty() }
            // Firing the shadow alarm delivers its broadcast. Idling the main looper afterwards
            // runs the queued work, so the notification is posted before it is read.
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            ShadowLooper.idleMainLooper()
            val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
            assertTrue(shadowOf(posted).contentText.toString().startsWith("Episode "))
            // The reminder is also recorded in the repository's notification list, but
            // asynchronously, which is why the test waits.
            compose.waitUntil(5_000) { runBlocking { repo.notifications.first() }.isNotEmpty() }
            assertTrue(runBlocking { repo.notifications.first() }.single().title.startsWith("Reminder: "))
        } finally {
            stub.stop()
        }
    }
}
