/*
 * Runs PlayerScreen in a landscape-sized Robolectric activity over the real repository, with the
 * catalogue and stream-host servers started before each test and stopped after it. The screen's
 * Android views are found by walking the activity's view tree. The Media3 PlayerView exposes the
 * media item handed to ExoPlayer, and the WebView's shadow exposes the last embed page it loaded.
 * A default CookieHandler records the URL and headers of every HttpURLConnection request, so a
 * test can check the Referer sent to a stream host. Tests drive the screen through semantics,
 * touch input and the test main clock, then read results back from settings, the ExoPlayer and the
 * database.
 */
package com.example.ui.player

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.DownloadItem
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.stubs.DiscordWebhookStub
import com.example.stubs.StreamHostsStub
import com.example.ui.theme.MyApplicationTheme
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.CookieHandler
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player screen with the real repository, the catalogue and the stream-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h480dp")
class PlayerScreenTest {
    /** Effects resume on the test's main thread, the ExoPlayer's application thread, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Assigned in start before anything else, because the lazily built repository reads this
     * server's address.
     */
    private lateinit var catalog: CatalogStub
    /**
     * Also assigned in start; its url(name) gives each fake host's base address, used to build
     * expected URLs.
     */
    private lateinit var hosts: StreamHostsStub
    // Built once the stand-ins run, so its download resolvers read their addresses.
    private val repository by lazy { AnimeRepository(ApplicationProvider.getApplicationContext()) }
    /**
     * Compose state read inside open's content: setting it false removes PlayerScreen from
     * composition, which runs its leave path, and true composes a fresh one without another
     * setContent.
     */
    private var show by mutableStateOf(true)

    /** URL and headers of each HTTP request ExoPlayer's data source (HttpURLConnection) sends. */
    private val requests = CopyOnWriteArrayList<Pair<URI, Map<String, List<String>>>>()

    @Before
    fun start() {
        // The servers start before anything touches repository, so the lazy instance is built with
        // their addresses already known.
        catalog = CatalogStub.start()
        hosts = StreamHostsStub().start()
        // Settings persist between tests, so each test begins from defaults before applying its
        // own changes.
        repository.settingsManager.resetSettings()
        // HttpURLConnection asks the default CookieHandler for cookies on every request and passes
        // the request headers in, so get sees what ExoPlayer sends; returning an empty map adds no
        // cookies, and put ignores response cookies.
        CookieHandler.setDefault(object : CookieHandler() {
            override fun get(uri: URI, headers: Map<String, List<String>>): Map<String, List<String>> {
                requests += uri to headers
                return emptyMap()
            }
            override fun put(uri: URI, headers: Map<String, List<String>>) {}
        })
    }

    @After
    fun stop() {
        // The handler is JVM-wide, so clearing it keeps the recorder from reaching later test
        // classes.
        CookieHandler.setDefault(null)
        hosts.stop()
        catalog.stop()
    }

    @Test
    fun resolvedStreamReachesExoPlayerAndEpisodesSwitchIt() {
        val details = mutableListOf<String>()
        // With auto-skip on and a 5 s intro, playback is expected to jump to at least 5,000 ms
        // after loading.
        repository.settingsManager.update { it.copy(autoSkipIntro = true, introSkipSeconds = 5) }
        open("1001", 3) { details += it }
        // The resolved streams are expected under the fake CDN as
        // /hls/<anime>/<episode>/sub/master.m3u8.
        val cdn = "${hosts.url("cdn")}/hls/1001"
        // The media item is set only after the stream resolves, so its URI serves as the readiness
        // signal.
        compose.waitUntil(15_000) { mediaUri() != null }
        assertEquals("$cdn/3/sub/master.m3u8", mediaUri())
        // single() also asserts that exactly one subtitle track was attached to the media item.
        val subtitle = exo().currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        assertEquals("$cdn/3/sub/subtitles/eng-2.vtt", subtitle.uri.toString())
        assertEquals("English", subtitle.label)
        // ExoPlayer loads on its own thread, so the test waits for the playlist request to reach
        // the recorder before reading its headers.
        compose.waitUntil(15_000) { requests.any { it.first.path == "/hls/1001/3/sub/master.m3u8" } }
        val headers = requests.first { it.first.path == "/hls/1001/3/sub/master.m3u8" }.second
        // The Referer must be the megaplay host's root with a trailing slash, as one header value.
        assertEquals(listOf("${hosts.url("megaplay")}/"), headers["Referer"])
        compose.waitUntil(15_000) { exo().currentPosition >= 5_000L }

        // The Episodes sheet lists the anime's episodes; picking 5 replaces the current media
        // item.
        compose.onNodeWithContentDescription("Episodes").performClick()
        compose.onNodeWithText("Episode 5").performClick()
        compose.waitUntil(15_000) { mediaUri() == "$cdn/5/sub/master.m3u8" }
        // The intro is skipped on the new episode too, not on the old one while it is replaced.
        compose.waitUntil(15_000) { exo().currentPosition >= 5_000L }

        compose.onNodeWithContentDescription("Details").performClick()
        // open wires its callback into onEpisodeClick, so the Details button is expected to report
        // the anime id exactly once.
        assertEquals(listOf("1001"), details)
    }

    @Test
    fun failedResolveFallsBackToEmbedServersAndPostsPresence() {
        // All three resolver addresses point at loopback port 1, where the connection is expected
        // to fail, so the screen falls back to embed servers.
        listOf("anikoto.url", "anikoto.mirror.url", "allanime.api.url").forEach { System.setProperty(it, "http://127.0.0.1:1") }
        // Records each JSON body posted to it in received.
        val webhook = DiscordWebhookStub().start()
        try {
            // Turning on presence with the local webhook address makes the screen post its
            // "Watching" embed there.
            repository.settingsManager.update { it.copy(discordRpcEnabled = true, discordWebhookUrl = webhook.webhookUrl) }
            open("1001", 2)
            compose.waitUntil(15_000) { embedUrl() != null }
            // The first embed server's watch URL is expected first; the message argument prints
            // the actual URL if it differs.
            assertTrue(embedUrl()!!, embedUrl()!!.startsWith("https://anikototv.to/watch/stardust-wanderer?ep=2&audio=sub"))
            // Next server moves to the next embed host in the fallback order.
            compose.onNodeWithText("Next server").performClick()
            compose.waitUntil(5_000) { embedUrl()!!.startsWith("https://anineko.to/embed/stardust-wanderer/2") }
            // A player page that redirects to another host: each cookie is kept for the host that set it.
            val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/a") { it.responseHeaders.add("Set-Cookie", "r=1"); it.responseHeaders.add("Location", "http://localhost:${address.port}/b"); it.sendResponseHeaders(302, -1); it.close() }
                // A length of 0 here means a chunked body of any size, which use closes after the
                // HTML is written.
                createContext("/b") { it.responseHeaders.add("Set-Cookie", "s=2"); it.responseHeaders.add("Content-Type", "text/html"); it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html></html>".toByteArray()) } }
                start()
            }
            // A hand-made sub-frame request marked as an iframe fetch, aimed at the redirecting
            // path.
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("http://127.0.0.1:${page.address.port}/a")
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf("Sec-Fetch-Dest" to "iframe")
            }
            // Calls the screen's WebViewClient directly; a non-null response means the client
            // fetched the page itself and followed the redirect.
            assertTrue(shadowOf(find<WebView>()!!).webViewClient.shouldInterceptRequest(find<WebView>(), request) != null)
            page.stop(0)
            assertEquals("r=1" to "s=2", CookieManager.getInstance().run { getCookie("http://127.0.0.1/") to getCookie("http://localhost/") })

            // The presence post is sent asynchronously, so the test waits until the webhook has
            // received a body.
            compose.waitUntil(15_000) { webhook.received.isNotEmpty() }
            val embed = webhook.received.first().getJSONArray("embeds").getJSONObject(0)
            assertEquals("Watching Stardust Wanderer", embed.getString("title"))
        } finally {
            // Runs even when an assertion fails, so the webhook server never outlives the test.
            webhook.stop()
        }
    }

    @Test
    fun controlsWriteSpeedFitAndSubtitleSizeSettings() {
        open("1002", 1)
        compose.waitUntil(15_000) { mediaUri() != null }
        compose.onNodeWithContentDescription("Speed").performClick()
        compose.onNodeWithText("1.5x").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithContentDescription("Fit").performClick()
        compose.onNodeWithContentDescription("Subtitles").performClick()
        compose.onNodeWithText("20sp").performClick()
        // Lets the setting writes and the recomposition they cause finish before anything is read
        // back.
        compose.waitForIdle()

        val settings = repository.settingsManager.settings
        assertEquals(1.5f, settings.defaultPlaybackSpeed)
        assertEquals(1.5f, exo().playbackParameters.speed)
        assertEquals("Cover", settings.videoFitMode)
        // The "Cover" fit mode is expected to map to the ZOOM resize mode on the PlayerView.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, find<PlayerView>()!!.resizeMode)
        assertEquals(20, settings.subtitleFontSizeSp)
    }

    @Test
    fun playerSettingsTakeEffectInThePlayer() {
        runBlocking {
            val stored = com.example.data.model.Anime(id = "1001", title = "Stardust Wanderer", coverImage = "", bannerImage = "", synopsis = "")
            // Stores a 2 s position for episode 3, which the prompt shows as 0:02 and ExoPlayer as
            // 2,000 ms.
            repository.saveWatchProgress(stored, com.example.data.model.Episode("1001_3", "1001", 3, "Episode 3", ""), 2L, 12L, "sub", false)
        }
        // Each changed field is checked below: resume threshold and prompt, transport at the
        // bottom left, hold zone on the right half with no ramp and kept after release, subtitles
        // on top, and large controls.
        repository.settingsManager.update {
            it.copy(
                defaultServer = "allanime", resumeThresholdSec = 1, playerTransportPosition = "Bottom Left",
                holdToSpeedZone = "Right Half", holdToSpeedRampUp = false, holdToSpeedKeepAfterRelease = true,
                subtitlePosition = "Top", playerControlSize = "Large"
            )
        }
        open("1001", 3)
        compose.waitUntil(15_000) { mediaUri() != null }
        // Asked before resuming: paused at the resume point, the play button at the bottom left.
        compose.onNodeWithText("Resume from 0:02?").assertExists()
        // The player waits for the prompt's answer: not playing, already seeked to 2 s × 1,000 =
        // 2,000 ms.
        assertEquals(false to 2_000L, exo().playWhenReady to exo().currentPosition)
        // The WebVTT cue keeps no line of its own, so the Top position places it.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); subtitleCues().isNotEmpty() }
        // DIMEN_UNSET shows the cue carries no line value of its own.
        assertEquals(Cue.DIMEN_UNSET, subtitleCues().single().line)
        val play = compose.onNodeWithContentDescription("Play").fetchSemanticsNode().boundsInRoot
        // Bottom left means the Play node's left edge is under 100 px and its top is below half
        // the root's height.
        assertTrue("$play", play.left < 100f && play.top > compose.onRoot().fetchSemanticsNode().size.height / 2f)
        assertEquals("Large", 60f, play.width)
        // The server's English track is not flagged default; auto-match prefers it.
        assertEquals(listOf("en"), exo().trackSelectionParameters.preferredTextLanguages)
        // Locked, a double tap does nothing; unlocked, it seeks.
        compose.onNodeWithContentDescription("Lock").performClick()
        // A double tap at 80% of the width and mid-height, which is on the right side of the
        // screen.
        val right = { compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.8f, height / 2f)) } }
        right()
        // While locked the position stays at the 2,000 ms resume point.
        assertEquals(2_000L, exo().currentPosition)
        compose.onNodeWithContentDescription("Unlock").performClick()
        right()
        assertTrue(exo().currentPosition > 2_000L)
        // Held outside the hold zone nothing changes; inside it, on the right, Hold Speed stays after
        // release. With slow-down on, the other half plays in slow motion.
        val hold = { x: Float ->
            compose.onRoot().performTouchInput { down(Offset(width * x, height / 2f)) }
            compose.mainClock.advanceTimeBy(600)
            compose.onRoot().performTouchInput { up() }
        }
        // The hold is 600 ms on the test clock between down and up. At 20% of the width it falls
        // outside the Right Half zone, so the speed stays 1x.
        hold(0.2f)
        assertEquals(1f, exo().playbackParameters.speed)
        hold(0.8f)
        // Inside the zone the hold gives 2x, and keep-after-release leaves it there after up.
        assertEquals(2f, exo().playbackParameters.speed)
        repository.settingsManager.update { it.copy(holdToSpeedSlowDown = true) }
        // Lets the settings change reach the screen before the next gesture.
        compose.waitForIdle()
        hold(0.2f)
        // With slow-down on, a hold on the left half plays at 0.5x.
        assertEquals(0.5f, exo().playbackParameters.speed)
        // A native stream has no markers: the intro is the first introSkipSeconds.
        compose.onNodeWithText("Start over").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Skip intro").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true to 0L, exo().playWhenReady to exo().currentPosition)
        // The skip lands on the intro's last second, which is the stream's end, and the buttons go.
        compose.onNodeWithText("Skip intro").performClick()
        // An empty list means no node whose text contains "Skip" remains once the skip has run.
        assertEquals(listOf<Any>(), compose.onAllNodesWithText("Skip", substring = true).fetchSemanticsNodes())
    }

    @Test
    fun swipeAndDownloadMessagesShowThenClear() {
        open("1002", 1)
        compose.waitUntil(15_000) { mediaUri() != null }
        // Substring matching catches messages that carry extra text, such as a value after
        // "Volume".
        fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        // The download message shows with no swipe before it.
        compose.onNodeWithContentDescription("Episodes").performClick()
        compose.onNodeWithContentDescription("Download episode 2").performClick()
        compose.waitUntil(15_000) { shown("Downloading episode 2") }
        // Two seconds on the test clock are enough for the download message to disappear.
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(!shown("Downloading episode 2"))
        compose.onNodeWithContentDescription("Close").performClick()
        // A vertical upward swipe on the right edge, from 70% to 50% of the height, shows the
        // Volume message.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.9f, height * 0.7f), Offset(width * 0.9f, height * 0.5f)) }
        assertTrue(shown("Volume"))
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(!shown("Volume"))
    }

    @Test
    fun downloadedEpisodePlaysItsLocalFile() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.filesDir, "Dream_Corridor_Ep2.wav").also { writeWav(it) }
        runBlocking {
            // The stored download points at the local file, so the player is expected to play it
            // instead of resolving a stream.
            repository.downloadDao.insertDownload(DownloadItem("1011_2", "1011", "Dream Corridor", 2, "Episode 2", "", filePath = file.path))
        }
        open("1011", 2)
        compose.waitUntil(15_000) { mediaUri() != null }
        assertEquals(Uri.fromFile(file).toString(), mediaUri())
    }

    @Test
    fun leavingSavesProgressAndWatchTimeExceptInIncognito() {
        // Breaks stream resolution again so the screen uses an embed page, whose state is posted
        // by hand below.
        listOf("anikoto.url", "anikoto.mirror.url", "allanime.api.url").forEach { System.setProperty(it, "http://127.0.0.1:1") }
        runBlocking {
            repository.clearHistory()
            repository.clearUsageStats()
        }
        open("1005", 4)
        watchEmbedFor3Seconds()
        // Removing the screen from composition triggers its save of progress and watch time.
        show = false
        compose.waitForIdle()
        val stats = awaitDb { repository.usageStatsDao.getAnimeWatchStatsById("1005") }
        // The 3 s of test clock between the playing and paused states should count as at least 3 s
        // of watch time.
        assertTrue("${stats?.watchTimeSec}", stats!!.watchTimeSec >= 3)
        // takeIf keeps polling until the saved row carries the last reported position of 50 s.
        assertEquals(50L, awaitDb { repository.getProgressForEpisode("1005", 4)?.takeIf { it.currentTimeSec == 50L } }?.currentTimeSec)

        runBlocking {
            repository.clearHistory()
            repository.clearUsageStats()
        }
        // In incognito mode the same viewing must leave no progress row and no stats row.
        repository.settingsManager.updateIncognitoMode(true)
        // Composes a fresh PlayerScreen through the same content lambda, since setContent is not
        // called again.
        show = true
        watchEmbedFor3Seconds()
        show = false
        compose.waitForIdle()
        // There is nothing to poll for when no write should happen, so a fixed pause gives any
        // background save time to land.
        Thread.sleep(300)
        runBlocking {
            assertNull(repository.getProgressForEpisode("1005", 4))
            assertNull(repository.usageStatsDao.getAnimeWatchStatsById("1005"))
        }
    }

    /** Polls the database until [query] gives a value (the player saves off the main thread). */
    private fun <T> awaitDb(query: suspend () -> T?): T? {
        // Fifty tries 100 ms apart wait about 5 s, then give null so the caller's assertion fails.
        repeat(50) {
            // repeat is inline, so return here leaves awaitDb with the first non-null result.
            runBlocking { query() }?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    /** The embed page reports playing for three seconds, then a pause at 50 s. */
    private fun watchEmbedFor3Seconds() {
        compose.waitUntil(15_000) { embedUrl() != null }
        // Reports playback at 42 s of a 1,440 s episode.
        postEmbedState("""{"ready":true,"playing":true,"t":42,"d":1440}""")
        // Advances the test clock by 3 s while the page reports playing.
        compose.mainClock.advanceTimeBy(3_000)
        postEmbedState("""{"ready":true,"playing":false,"t":50,"d":1440}""")
    }

    /** What the injected controller script sends through the page's AndroidPlayer bridge. */
    private fun postEmbedState(json: String) {
        val bridge = shadowOf(find<WebView>()!!).getJavascriptInterface("AndroidPlayer")
        // Looks up postState by reflection on the registered object and calls it as page script
        // would; setAccessible lets the call through even when the bridge class is not public.
        bridge.javaClass.getMethod("postState", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        // Lets the screen react to the posted state before the caller continues.
        compose.waitForIdle()
    }

    private fun open(animeId: String, episode: Int, onDetails: (String) -> Unit = {}) {
        // Content is set once per test; show decides whether PlayerScreen is in it.
        compose.setContent {
            MyApplicationTheme {
                if (show) PlayerScreen(animeId, episode, "sub", repository, onBack = {}, onEpisodeClick = onDetails)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun subtitleCues(): List<Cue> =
        SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }.get(find<SubtitleView>()) as List<Cue>

    /**
     * Fails if no PlayerView exists yet; mediaUri is the null-tolerant probe.
     */
    private fun exo(): ExoPlayer = find<PlayerView>()!!.player as ExoPlayer

    private fun mediaUri(): String? = find<PlayerView>()?.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Null until a WebView exists; afterwards, the last URL loaded into it.
     */
    private fun embedUrl(): String? = find<WebView>()?.let { shadowOf(it).lastLoadedUrl }

    /**
     * Returns the first match in pre-order over the window's whole view tree.
     */
    private inline fun <reified T : View> find(): T? = views(compose.activity.window.decorView).filterIsInstance<T>().firstOrNull()

    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** One second of silent 8 kHz mono 16-bit PCM, a file ExoPlayer plays without a decoder. */
    private fun writeWav(file: File) {
        // 8,000 samples per second × 2 bytes per sample × 1 s gives 16,000 bytes of zeros.
        val data = ByteArray(16000)
        // The header is 44 bytes. The RIFF size is 36 plus the data size. The fmt chunk is 16
        // bytes: format 1 for PCM, 1 channel, 8,000 Hz, a byte rate of 16,000, a block of 2 bytes
        // and 16 bits per sample. The data size comes last.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        file.writeBytes(header.array() + data)
    }
}
