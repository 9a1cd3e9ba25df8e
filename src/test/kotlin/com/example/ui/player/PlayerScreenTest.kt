package com.example.ui.player

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.AnimeRepository
import com.example.stubs.CatalogStub
import com.example.stubs.StreamHostsStub
import com.example.ui.theme.MyApplicationTheme
import java.net.CookieHandler
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player screen with the real repository, the catalogue and the stream-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /** Effects resume on the test's main thread, the ExoPlayer's application thread, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private lateinit var catalog: CatalogStub
    private lateinit var hosts: StreamHostsStub
    private val repository = AnimeRepository(ApplicationProvider.getApplicationContext())

    /** Request headers of every HTTP request the JDK's HttpURLConnection (ExoPlayer's data source) sends. */
    private val requests = CopyOnWriteArrayList<Pair<URI, Map<String, List<String>>>>()

    @Before
    fun start() {
        catalog = CatalogStub.start()
        hosts = StreamHostsStub().start()
        repository.settingsManager.resetSettings()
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
        CookieHandler.setDefault(null)
        hosts.stop()
        catalog.stop()
    }

    @Test
    fun resolvedStreamReachesExoPlayerWithHeadersAndSubtitles() {
        open("1001", 3)
        compose.waitUntil(15_000) { find<PlayerView>()?.player?.currentMediaItem != null }
        val item = exo().currentMediaItem!!.localConfiguration!!
        assertEquals("${hosts.url("cdn")}/hls/1001/3/sub/master.m3u8", item.uri.toString())
        assertEquals("${hosts.url("cdn")}/hls/1001/3/sub/subtitles/eng-2.vtt", item.subtitleConfigurations.single().uri.toString())
        compose.waitUntil(15_000) { requests.any { it.first.path == "/hls/1001/3/sub/master.m3u8" } }
        val headers = requests.first { it.first.path == "/hls/1001/3/sub/master.m3u8" }.second
        assertEquals(listOf("${hosts.url("megaplay")}/"), headers["Referer"])
    }

    private var show by mutableStateOf(true)

    private fun open(animeId: String, episode: Int, language: String = "sub", onDetails: (String) -> Unit = {}) {
        compose.setContent {
            MyApplicationTheme {
                if (show) PlayerScreen(animeId, episode, language, repository, onBack = {}, onEpisodeClick = onDetails)
            }
        }
    }

    private fun exo(): ExoPlayer = find<PlayerView>()!!.player as ExoPlayer

    private inline fun <reified T : View> find(): T? = views(compose.activity.window.decorView).filterIsInstance<T>().firstOrNull()

    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
}
