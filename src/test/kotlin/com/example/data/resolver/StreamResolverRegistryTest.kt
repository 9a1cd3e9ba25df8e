/*
 * Resolves episodes through StreamResolverRegistry against hosts that StreamHostsStub starts
 * before each test. The tests cover the preferred server, failover to a mirror and to the next
 * resolver, missing-dub and missing-episode reports, HLS playlist parsing and the StreamTape
 * extractor. Several tests point a host at DEAD_HOST through a system property and then build a
 * new registry, so the resolvers pick up the changed address.
 */
package com.example.data.resolver

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.stubs.StreamHostsStub
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Episode resolving through the registry, its resolvers and extractors, against the stream-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StreamResolverRegistryTest {
    private lateinit var hosts: StreamHostsStub
    private val client = OkHttpClient()
    private val wanderer = anime(1001, 5001, "Stardust Wanderer", "Hoshikuzu no Tabibito", 2023)

    @Before fun start() { hosts = StreamHostsStub().start() }
    @After fun stop() = hosts.stop()

    @Test
    fun preferredServerResolvesEpisodeAndDownloadPicksQuality() = runBlocking {
        // Preferring "zoro" leads to a single attempt by the mega resolver, which succeeds.
        val result = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 3), "sub", "zoro")
        assertEquals(listOf("mega"), result.attempts.map { it.resolverId })
        // Auto comes first, followed by the variant qualities from highest to lowest.
        assertEquals(listOf("Auto", "720p", "360p"), result.sources.map { it.qualityLabel })
        val auto = result.sources.first()
        assertEquals("${hosts.url("cdn")}/hls/1001/3/sub/master.m3u8", auto.url)
        assertEquals("HD-1 Auto", auto.serverName)
        assertEquals(setOf("sub", "dub"), result.availableAudioLanguages)
        assertEquals("English", auto.subtitles.single().label)
        assertEquals("ja", auto.audioTracks.single().language)
        // pickForDownload returns an exact label match when one exists, and Auto when 1080p is
        // absent.
        assertEquals("720p", StreamResolverRegistry.pickForDownload(result.sources, "720p")?.qualityLabel)
        assertEquals("Auto", StreamResolverRegistry.pickForDownload(result.sources, "1080p")?.qualityLabel)

        val dub = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 2), "dub", "allanime")
        assertEquals(listOf("allanime"), dub.attempts.map { it.resolverId })
        assertEquals("${hosts.url("cdn")}/hls/1001/2/dub/master.m3u8", dub.sources.single().url)
    }

    @Test
    fun failsOverToMirrorThenToNextResolver() = runBlocking {
        // With the main site unreachable, mega still succeeds by way of its mirror.
        System.setProperty("anikoto.url", DEAD_HOST)
        val viaMirror = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 3), "sub", "mega")
        assertEquals("mega", viaMirror.sources.first().serverId)

        System.setProperty("anikoto.mirror.url", DEAD_HOST)
        val viaNext = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 3), "sub", "mega")
        // With both sites unreachable, mega fails and the registry moves on to allanime, which
        // supplies the only source.
        assertEquals(listOf("mega", "allanime"), viaNext.attempts.map { it.resolverId })
        assertEquals("allanime", viaNext.sources.single().serverId)

        val noFailover = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 3), "sub", "mega", autoFailover = false)
        // With autoFailover off, resolving stops after mega. The summary gives one bulleted line
        // per resolver, listing each site with its reason.
        assertEquals("• Mega: $DEAD_HOST: title not found on site", noFailover.failureSummary())
    }

    @Test
    fun playerHostDownFallsBackToNextServer() = runBlocking {
        // When that player host is unreachable, the result falls back to the HD-2 server at the
        // same cdn path.
        System.setProperty("megaplay.url", DEAD_HOST)
        val result = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 5), "dub", "mega")
        assertEquals("HD-2", result.sources.single().serverName)
        assertEquals("${hosts.url("cdn")}/hls/1001/5/dub/master.m3u8", result.sources.single().url)
    }

    @Test
    fun dubRequestOnSubOnlyTitleReportsDubUnavailable() = runBlocking {
        val movie = anime(1003, 5003, "Voice of the Sea", "Umi no Koe", 2021)
        val result = StreamResolverRegistry().resolve(movie, episode(movie, 1), "dub", "mega")
        // Both resolvers are tried and neither has a dub for 1003. So the result flags the dub as
        // unavailable, lists only sub, and the summary opens with that.
        assertEquals(listOf("mega", "allanime"), result.attempts.map { it.resolverId })
        assertTrue(result.isDubUnavailable)
        assertEquals(setOf("sub"), result.availableAudioLanguages)
        assertTrue(result.failureSummary().startsWith("English Dub audio is not available"))
    }

    @Test
    fun missingEpisodeListsEachServersReason() = runBlocking {
        val result = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 13), "sub", "mega")
        assertEquals(
            "• Mega: ${hosts.url("anikoto")}: episode 13 missing; ${hosts.url("mirror")}: episode 13 missing\n" +
                "• AllAnime: episode 13 is not listed",
            result.failureSummary()
        )
    }

    @Test
    fun hlsMasterAndMediaPlaylistsParseToSegments() = runBlocking {
        val auto = StreamResolverRegistry().resolve(wanderer, episode(wanderer, 3), "sub", "mega").sources.first()
        val master = Http.get(client, auto.url, auto.headers)!!
        assertTrue(HlsParser.isMaster(master))
        // The master playlist's URL is passed so that relative variant entries can be resolved.
        val variants = HlsParser.variants(auto.url, master)
        assertEquals(listOf("720p", "360p"), variants.map { it.label })
        // Traced: 1080p yields 720p, 480 yields 360p, and 240, lower than every variant, still
        // yields 360p.
        assertEquals("720p", HlsParser.pick(variants, "1080p")?.label)
        assertEquals("360p", HlsParser.pick(variants, "480")?.label)
        assertEquals("360p", HlsParser.pick(variants, "240")?.label)

        // variants[1] is the 360p media playlist, which is not a master.
        val media = Http.get(client, variants[1].url)!!
        assertFalse(HlsParser.isMaster(media))
        val segments = HlsParser.segments(variants[1].url, media)
        assertEquals("${hosts.url("cdn")}/hls/1001/3/sub/360/seg-0.ts", segments.first())
        assertEquals(listOf(188, 188, 188), segments.map { bytes(it).size })
    }

    @Test
    fun streamTapeLinkGivesProgressiveMp4() {
        // The arguments are the link, a server label and the audio language. The returned source's
        // headers must be sent with the fetch.
        val out = StreamTapeExtractor(client, "mega").extract("${hosts.url("streamtape")}/v/1001-3-sub/file.mp4", "StreamTape", "sub")
        val source = out.sources.single()
        assertTrue(source.isProgressive)
        // The body must hold "ftyp" at offset 4, where an MP4 file names its first box.
        assertEquals("ftyp", String(bytes(source.url, source.headers), 4, 4))
    }

    /**
     * Sends the headers with the request and returns the whole body. use closes the response
     * afterwards.
     */
    private fun bytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray =
        client.newCall(Request.Builder().url(url).headers(headers.toHeaders()).build()).execute()
            .use { it.body!!.bytes() }

    private fun anime(id: Int, malId: Int, english: String, romaji: String, year: Int) = Anime(
        id = "$id", malId = "$malId", title = english, englishTitle = english, romajiTitle = romaji,
        coverImage = "", bannerImage = "", synopsis = "", year = year
    )

    private fun episode(anime: Anime, number: Int) =
        Episode(id = "${anime.id}-$number", animeId = anime.id, number = number, title = "Episode $number", thumbnail = "")

    private companion object {
        /** Nothing listens on port 1, so requests to it fail at once. */
        const val DEAD_HOST = "http://127.0.0.1:1"
    }
}
