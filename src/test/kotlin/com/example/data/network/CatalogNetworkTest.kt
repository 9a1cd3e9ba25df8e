/*
 * The catalogue network jobs (search, home lists, schedule, details, reviews, themes, list import)
 * through AniListService, AnimeThemesService and MalSyncService, against the loopback stand-in.
 */
package com.example.data.network

import com.example.stubs.CatalogStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogNetworkTest {
    private lateinit var stub: CatalogStub
    /**
     * JUnit creates a new test instance for each test, so every test gets its own AniListService.
     */
    private val service = AniListService()

    @Before
    fun start() {
        // The catalogue server is started before each test and stopped after it.
        stub = CatalogStub.start()
    }

    @After
    fun stop() = stub.stop()

    @Test
    fun textSearchMapsMediaToAnime() = runBlocking {
        // A "dragon" search returns exactly two titles, in the order 1005 then 1007.
        val found = service.searchAnime("dragon")
        assertEquals(listOf("1005", "1007"), found.map { it.id })
        val a = found[0]
        // Season and year are combined into one string such as "Winter 2019", and genres are
        // joined with ", ".
        assertEquals(listOf("5005", "Dragon of Steel", "Tetsu no Ryuu", "Winter 2019", "TV", "Action, Mecha, Sci-Fi"),
            listOf(a.malId, a.title, a.romajiTitle, a.season, a.type, a.genres))
        assertEquals(26, a.totalEpisodes)
        // The rating is a double, so it is compared within 0.001.
        assertEquals(8.1, a.rating, 0.001)
        // The cover must be the "-xl" image, and the synopsis must not keep "<p>" tags.
        assertTrue(a.coverImage.endsWith("/img/1005-xl.jpg") && !a.synopsis.contains("<p>"))
    }

    @Test
    fun filteredSearchMapsLabelsToAniListFilters() = runBlocking {
        // The filters take the screen's labels, such as "Currently Airing" and "Score", rather
        // than AniList's own values.
        assertEquals(listOf("1009", "1002"),
            service.searchAnimeFiltered(genre = "Action", status = "Currently Airing", sort = "Score").map { it.id })
        assertEquals(listOf("1009", "1002", "1004"),
            service.searchAnimeFiltered(format = "tv", season = "fall", seasonYear = 2026, sort = "Title A-Z").map { it.id })
        // The genre "All" applies no genre filter, so only the status narrows the result.
        assertEquals(listOf("1008"), service.searchAnimeFiltered(status = "Not Yet Aired", genre = "All").map { it.id })
        // Only the first two results of the "Newest" sort are checked.
        assertEquals(listOf("1008", "1002"), service.searchAnimeFiltered(query = "a", sort = "Newest").map { it.id }.take(2))
    }

    @Test
    fun adultTitlesOnlyInAdultMode() = runBlocking {
        // By default the adult title is left out. Passing isAdult = null lets the same search find
        // it.
        assertEquals(emptyList<String>(), service.searchAnimeFiltered(query = "dream").map { it.id })
        val adult = service.searchAnimeFiltered(query = "dream", isAdult = null).single()
        assertEquals("18+", adult.ageRating)
        // An adult title is marked both through its age rating and a trailing "18+" in its genres.
        assertTrue(adult.genres.endsWith("18+"))
        // The "18+" genre reaches the adult title through both filtered search and
        // getAnimeByGenre.
        assertEquals(listOf("1011"), service.searchAnimeFiltered(genre = "18+").map { it.id })
        assertEquals(listOf("1003"), service.getAnimeByGenre("Romance").map { it.id })
        assertEquals(listOf("1011"), service.getAnimeByGenre("18+").map { it.id })
    }

    @Test
    fun homeListsAreSortedByTrendPopularityAndScore() = runBlocking {
        // Each home list has its own ordering, and only the first three entries are compared.
        assertEquals(listOf("1009", "1002", "1004"), service.getTrendingAnime().map { it.id }.take(3))
        assertEquals(listOf("1005", "1009", "1002"), service.getPopularAnime().map { it.id }.take(3))
        val top = service.getTopRatedAnime()
        assertEquals(listOf("1003", "1001", "1009"), top.map { it.id }.take(3))
        // The top-rated list holds 12 titles.
        assertEquals(12, top.size)
    }

    @Test
    fun airingScheduleCoversTheWindowOnly() = runBlocking {
        // Times here are in epoch seconds, as getAiringSchedule takes them.
        val now = System.currentTimeMillis() / 1000
        val day = service.getAiringSchedule(now, now + 24 * 3600)
        // The next 24 hours hold exactly three episodes: 8 of 1002, 5 of 1004 and 11 of 1009.
        assertEquals(setOf("1002" to 8, "1004" to 5, "1009" to 11), day.map { it.anime.id to it.episode }.toSet())
        // Each item airs 19 to 21 hours from now, and its anime's nextAiringEpisode equals the
        // item's episode.
        assertTrue(day.all { it.airingAt - now in 19 * 3600..21 * 3600 && it.anime.nextAiringEpisode == it.episode })
        // The previous day holds the episode before each of those: 7, 4 and 10.
        assertEquals(setOf(7, 4, 10), service.getAiringSchedule(now - 24 * 3600, now).map { it.episode }.toSet())
        // A window of 200 hours either side holds 15 airings in all.
        assertEquals(15, service.getAiringSchedule(now - 200 * 3600, now + 200 * 3600).size)
    }

    @Test
    fun detailsCarryRelationsAndCharacters() = runBlocking {
        val (anime, relations) = service.getAnimeDetailsWithRelations("1005")
        assertEquals("Dragon of Steel", anime!!.title)
        // Dragon of Steel has exactly one relation, its side story.
        val side = relations.single()
        assertEquals(listOf("1007", "Dragon of Steel: Side Story", "SIDE STORY", "OVA", "Specials"),
            listOf(side.id, side.title, side.relationType, side.format, side.friendlyLabel))
        // A MAL id is looked up by idMal and keeps the caller's id.
        val (byMal, parent) = service.getAnimeDetailsWithRelations("mal_5007")
        assertEquals("mal_5007", byMal!!.id)
        // The relations of 5007 lead back to 1005.
        assertEquals("1005", parent.single().id)
        // An unknown id yields a null anime in the first part of the pair.
        assertNull(service.getAnimeDetailsWithRelations("9999").first)

        val cast = service.getAnimeCharacters("1001")
        // Characters come back in the order shown.
        assertEquals(listOf("Mira Hoshino", "Pip", "Captain Orrin"), cast.map { it.characterName })
        assertEquals(listOf("2001", "Aoi Kanade", "MAIN"), listOf(cast[0].id, cast[0].vaName, cast[0].role))
        // A character without a voice actor has an empty vaName.
        assertEquals("", service.getAnimeCharacters("mal_5005").last().vaName)
    }

    @Test
    fun reviewsComeFromJikanFirstThenAniList() = runBlocking {
        // Anime 1001 has Jikan reviews, so both reviews are marked MyAnimeList.
        val mal = service.getMalReviews("1001", "5001")
        assertEquals(listOf("MyAnimeList", "MyAnimeList"), mal.map { it.source })
        assertEquals(listOf("comet_tail", "A gentle trip.", "2023-07-02", "9", "41"),
            listOf(mal[0].author, mal[0].summary, mal[0].date, mal[0].score.toString(), mal[0].helpfulCount.toString()))
        // No Jikan reviews, Jikan failing for an unknown MAL id, and a "mal_" id with MAL id "0".
        for ((id, malId) in listOf("1002" to "5002", "1002" to "9999", "mal_5002" to "0")) {
            // All three cases give the same single AniList review.
            val r = service.getMalReviews(id, malId).single()
            assertEquals(listOf("AniList", "iron_reader", "Loud fights, thin plot.\nStill fun.", "2026-10-20"),
                listOf(r.source, r.author, r.body, r.date))
            // The AniList score arrives as the integer 7.
            assertEquals(7, r.score)
        }
    }

    @Test
    fun themesByAniListIdOrCleanedTitle() = runBlocking {
        // This lookup is by the AniList id 1001, and gives both an opening and an ending.
        val themes = AnimeThemesService().getAnimeThemes("1001", "Stardust Wanderer")
        assertEquals(listOf("OP 1 Star Road 1080p", "ED 1 Goodnight Comet 720p"),
            themes.map { "${it.type} ${it.sequence} ${it.songTitle} ${it.resolution}" })
        assertTrue(themes[0].videoUrl.endsWith("/video/StardustWanderer-OP1.webm"))
        assertEquals("Kumo Band", themes[0].artist)
        // With a "mal_" id and a "Season 2" suffix in the title, the theme of Dragon of Steel is
        // still found.
        assertEquals(listOf("Iron Wings"), AnimeThemesService().getAnimeThemes("mal_5005", "Dragon of Steel Season 2").map { it.songTitle })
    }

    @Test
    fun listImportFromMyAnimeListAndAniList() = runBlocking {
        val sync = MalSyncService()
        // The import returns a Result; getOrThrow makes any failure fail the test.
        val mal = sync.importFromMyAnimeList("stargazer_mal").getOrThrow()
        // MAL entries take "mal_" plus the MAL id as their id, and keep the user's list order.
        assertEquals(
            listOf("mal_5001:5001:COMPLETED", "mal_5002:5002:WATCHING", "mal_5006:5006:ON_HOLD",
                "mal_5010:5010:DROPPED", "mal_5008:5008:PLAN_TO_WATCH"),
            mal.map { "${it.id}:${it.malId}:${it.watchStatus}" })
        assertEquals("Stardust Wanderer", mal[0].title)
        val ani = sync.importFromAniList("nightowl_al").getOrThrow()
        // AniList entries keep their AniList ids, and order is not checked since the lists are
        // compared as sets.
        assertEquals(setOf("1003:5003:COMPLETED", "1009:5009:WATCHING", "1012:5012:PLAN_TO_WATCH", "1005:5005:ON_HOLD"),
            ani.map { "${it.id}:${it.malId}:${it.watchStatus}" }.toSet())
        // An unknown MAL user gives a failed Result.
        assertTrue(sync.importFromMyAnimeList("nobody_here").isFailure)
        // For AniList, the failure carries the message "User not found".
        assertEquals("User not found", sync.importFromAniList("nobody_here").exceptionOrNull()?.message)
    }
}
