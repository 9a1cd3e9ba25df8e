/*
 * Renders ProfileScreen with no-op callbacks over a real repository reset before each test, with
 * an avatar server started before each test and stopped after it. Controls sit in a scrolling
 * layout, so taps scroll to their node first. Document pickers are answered by handing a result
 * intent to the activity's shadow. File exports and imports go through streams registered on
 * Robolectric's content resolver. Results are read from the repository and settings and polled
 * with until, which idles compose between checks so the screen's coroutines can finish.
 */
package com.example.ui.profile

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository
import com.example.stubs.AvatarStub
import com.example.ui.theme.MyApplicationTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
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

/** The Profile tab rendered with the real repository: avatar, backup export/import and the resets. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val repo = AnimeRepository(ApplicationProvider.getApplicationContext())
    private lateinit var avatars: AvatarStub

    /**
     * Every test anime has 2 episodes and the Drama genre; only the id and the strings derived
     * from it differ.
     */
    private fun anime(id: String) = Anime(
        id = id, malId = "m$id", title = "Title $id", coverImage = "", bannerImage = "",
        synopsis = "", status = "FINISHED", totalEpisodes = 2, genres = "Drama"
    )

    @Before
    fun setUp() {
        // The avatar server must be running before the screen is composed.
        avatars = AvatarStub.start()
        runBlocking { repo.resetAllData() }
        // The screen is composed once here; every test acts on this same composition.
        compose.setContent {
            MyApplicationTheme {
                ProfileScreen(repo, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }

    @After
    fun tearDown() = avatars.stop()

    /**
     * performScrollTo brings an off-screen node into view before the click.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Like waitUntil, but lets the screen's main-thread coroutines run between checks. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    /** Answers the document picker the screen just opened with [uri]. */
    private fun answerPicker(uri: Uri) {
        // Lets the screen's launch of the picker happen before its intent is read.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // nextStartedActivityForResult takes the intent the screen launched; receiveResult answers
        // it with RESULT_OK and the uri as data, as a document picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The test expects a File for a gallery copy, the preset's URL for a preset and null once the
     * avatar is removed.
     */
    private fun avatarModel() = repo.settingsManager.settings.let { getEffectiveAvatarModel(it.avatarPath, it.avatarUrl) }

    /**
     * Sorted, so comparisons don't depend on stored order.
     */
    private fun listedIds() = runBlocking { repo.watchlist.first().map { it.id }.sorted() }

    @Test
    fun galleryAvatarThenPresetThenRemove() {
        // Three known bytes let the test check that the stored avatar is a full copy of the picked
        // image.
        val picked = File.createTempFile("picked", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        tap("Choose from gallery")
        answerPicker(Uri.fromFile(picked))
        // The avatar is saved asynchronously, so the test polls until the model has become a File.
        until { avatarModel() is File }
        val copy = avatarModel() as File
        assertTrue(copy.readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        // A preset replaces the copied image and deletes its file; the bottom bar's model follows.
        compose.onNodeWithContentDescription("Sakura").performClick()
        // single also asserts that exactly one preset is named Sakura.
        val sakura = avatarPresets().single { it.name == "Sakura" }.url
        until { avatarModel() == sakura }
        // The earlier gallery copy must be gone from disk once a preset replaces it.
        assertFalse(copy.exists())

        tap("Remove avatar")
        until { avatarModel() == null }
    }

    @Test
    fun backupExportsAndImportsInBothModes() {
        // Adds p1 to the watchlist, so the backup has content to find.
        runBlocking { repo.toggleWatchlist("p1", true, anime("p1")) }
        tap("Copy backup to clipboard")
        // The success message starts with this prefix.
        waitFor("Backup JSON (", substring = true)
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("\"p1\""))

        // Picked documents are content URIs answered by Robolectric's content resolver.
        val written = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.documents/backup.json")
        // Anything the screen writes to this URI lands in written.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, written)
        tap("Export to file")
        answerPicker(target)
        waitFor("Backup JSON saved to selected file!")
        assertTrue(written.toString(Charsets.UTF_8.name()).contains("\"p1\""))

        // Merge keeps what is listed now and brings p1 back; replace drops what the file lacks.
        runBlocking {
            repo.toggleWatchlist("p1", false, anime("p1"))
            repo.toggleWatchlist("p2", true, anime("p2"))
        }
        compose.onNodeWithText("Paste backup JSON").performScrollTo().performTextReplacement(clip)
        tap("Merge pasted")
        until { listedIds() == listOf("p1", "p2") }

        val source = Uri.parse("content://com.example.documents/restore.json")
        // The import reads back the exported file, which lists only p1, so Replace drops p2.
        shadowOf(compose.activity.contentResolver).registerInputStream(source, ByteArrayInputStream(written.toByteArray()))
        tap("Import file (Replace)")
        answerPicker(source)
        until { listedIds() == listOf("p1") }

        // Malformed JSON must show a failure and leave the watchlist as the last import left it.
        compose.onNodeWithText("Paste backup JSON").performScrollTo().performTextReplacement("{not json")
        tap("Replace with pasted")
        waitFor("Import failed:", substring = true)
        assertEquals(listOf("p1"), listedIds())
    }

    @Test
    fun destructiveActionsConfirmOnlyWhenTheSettingIsOn() {
        val a = anime("d1")
        runBlocking {
            // Seeds all three kinds of data: watchlist, progress at 60 s of 1,440 s, and 90 s of
            // watch time.
            repo.toggleWatchlist("d1", true, a)
            repo.saveWatchProgress(a, Episode("d1_1", "d1", 1, "Episode 1", ""), 60L, 1440L, "sub", isCompleted = false)
            repo.recordWatchTime(a, 90L)
        }
        tap("Clear watch history")
        // With confirmations on, each clear waits for its dialog's Clear button.
        compose.onNodeWithText("Clear").performClick()
        until { runBlocking { repo.getProgressForEpisode("d1", 1) } == null }

        tap("Clear usage statistics")
        compose.onNodeWithText("Cancel").performClick()
        // Cancel must leave the single stats row in place.
        assertEquals(1, runBlocking { repo.usageStatsDao.getAllAnimeWatchStatsOnce() }.size)
        tap("Clear usage statistics")
        compose.onNodeWithText("Clear").performClick()
        until { runBlocking { repo.usageStatsDao.getAllAnimeWatchStatsOnce() }.isEmpty() }

        // With confirmations off the reset runs at once, with no dialog.
        repo.settingsManager.update { it.copy(confirmDestructiveActions = false) }
        tap("Reset all app data")
        // The reset restores default settings, turning confirmations back on, which shows it has
        // run.
        until { repo.settingsManager.settings.confirmDestructiveActions }
        // The reset also empties the watchlist.
        assertEquals(emptyList<String>(), listedIds())
    }
}
