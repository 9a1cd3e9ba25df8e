/*
 * Checks ProviderManager in two ways: the exact embed address that each registered provider builds
 * for one fixed title and episode, and how provider lookups handle id case, the requested audio
 * language and unknown ids. The first test keys its map by provider id, so adding, dropping or
 * renaming a provider fails the comparison, just as a changed address does.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Embed URLs of every provider, and ProviderManager's choice by id, language and fallback. */
class ProviderManagerTest {
    private val manager = ProviderManager()
    private val anime = Anime(
        id = "1001", malId = "5001", title = "Stardust Wanderer", coverImage = "", bannerImage = "", synopsis = ""
    )
    private val episode = Episode(id = "1001-3", animeId = "1001", number = 3, title = "Episode 3", thumbnail = "")

    @Test
    fun eachProviderBuildsItsEmbedUrl() {
        val urls = manager.getAvailableProviders().associate {
            // Every provider gets the same inputs: dub audio, autoplay on, auto-skip off and a
            // 90-second start. Only some addresses carry each input; for example, the start time
            // appears only as start=90 in one and t=90 in another.
            it.id to it.getEmbedUrl(anime, episode, "dub", autoplay = true, autoSkip = false, startAtSec = 90)
        }
        assertEquals(
            mapOf(
                "anikoto" to "https://anikototv.to/watch/stardust-wanderer?ep=3&audio=dub&autoplay=1&autoskip=0&start=90",
                "anineko" to "https://anineko.to/embed/stardust-wanderer/3?sub=0&autoplay=1",
                "S6" to "https://megaplay.buzz/stream/mal/5001/3/dub",
                "animegg" to "https://www.animegg.org/embed/stardust-wanderer-dub-episode-3",
                "S2" to "https://tryembed.us.cc/embed/anime/5001/3/dub?autoplay=true&autoNext=false&skin=silicon",
                "S3" to "https://vidsrc.pm/embed/anime/5001/3",
                "S1" to "https://vidlink.pro/anime/5001/3/dub?autoplay=1&fallback=true",
                "S4" to "https://kaido.to/embed/5001?ep=3&type=dub",
                "S5" to "https://megacloud.tv/embed-2/e-1/5001?ep=3&lang=dub&autoPlay=1",
                "aniembed" to "https://aniembed.se/e/1001/3?lang=dub&autoplay=1&t=90",
                "viduki" to "https://viduki.net/1/tv/5001/1/3?color=00dc82"
            ),
            urls
        )
        // The lookup uses lowercase "s6" while the map holds "S6", so getProvider must match ids
        // whatever their case. A malId of "0" must be refused as unsupported.
        assertFalse(manager.getProvider("s6").supportsAnime(anime.copy(malId = "0")))
    }

    @Test
    fun picksByLanguageAndFallsBackInOrder() {
        // A dub request, whether written "DUB" or "dub", moves from viduki and from S3 to
        // aniembed. A sub request keeps viduki even when the id is given as "VIDUKI".
        assertEquals("aniembed", manager.getProviderForLanguage("viduki", "DUB").id)
        assertEquals("aniembed", manager.getProviderForLanguage("S3", "dub").id)
        assertEquals("viduki", manager.getProviderForLanguage("VIDUKI", "sub").id)
        // An unknown id falls back to anikoto, the same answer getFallbackProvider gives for
        // viduki and for unknown ids, while s6 falls back to animegg.
        assertEquals("anikoto", manager.getProviderForLanguage("unknown", "sub").id)
        assertEquals("animegg", manager.getFallbackProvider("s6").id)
        assertEquals("anikoto", manager.getFallbackProvider("viduki").id)
        assertEquals("anikoto", manager.getFallbackProvider("unknown").id)
    }
}
