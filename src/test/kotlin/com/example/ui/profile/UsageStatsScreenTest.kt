/*
 * Checks the usage dashboard from start to finish. The test first wipes usage stats and records an
 * hour of watch time for one title today. It then writes two hours straight into the daily table
 * three days back and renders UsageStatsScreen over the same repository. The default range must
 * total 3h, switching to Today must drop it to 1h, and the title's row must report its id through
 * onTitleClick.
 */
package com.example.ui.profile

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.DailyUsageStats
import com.example.data.model.UsageStatsCalculator
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The usage dashboard over recorded usage, through the real repository. */
@RunWith(RobolectricTestRunner::class)
class UsageStatsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun totalsAndTopTitlesFollowTheRange() {
        val anime = Anime(
            id = "u1", malId = "", title = "Usage Title", coverImage = "", bannerImage = "",
            synopsis = "", status = "FINISHED", totalEpisodes = 12, genres = "Mystery, Anime"
        )
        runBlocking {
            repo.clearUsageStats()
            repo.recordWatchTime(anime, 3600L)
            // Going through the DAO instead of recordWatchTime puts the row on a past date key. An
            // offset of -3 keeps it inside a seven-day range but outside Today.
            val threeDaysAgo = UsageStatsCalculator.shiftDateKey(UsageStatsCalculator.localDateKey(), -3)
            repo.usageStatsDao.upsertDailyUsage(DailyUsageStats(dateKey = threeDaysAgo, watchTimeSec = 7200L))
        }
        // Holds the id passed to onTitleClick, so the tap at the end can be checked.
        var opened = ""
        compose.setContent { MyApplicationTheme { UsageStatsScreen(repo, onBack = {}, onTitleClick = { opened = it }) } }

        // 7 Days counts both days; Today only today's hour.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("3h").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Today").performClick()
        // Waiting for 3h to disappear shows the range switch recomputed the totals before the 1h
        // check. 1h may appear on more than one node, so the first match is taken by index.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("3h").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("1h")[0].assertExists()

        // Mystery is one of the recorded title's genres, and performScrollTo fails if no such node
        // exists, so this also checks the genre breakdown.
        compose.onNodeWithText("Mystery").performScrollTo()
        compose.onNodeWithText("Usage Title").performScrollTo().performClick()
        assertEquals("u1", opened)
    }
}
