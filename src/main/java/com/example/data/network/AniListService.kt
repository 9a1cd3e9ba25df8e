/*
 * Fetches anime data from the AniList GraphQL endpoint and reviews from the Jikan REST API, and
 * turns the JSON responses into Anime, AiringScheduleItem and MalReview objects. Each public
 * suspend function moves to the IO dispatcher and builds a GraphQL query that splices in the
 * shared MEDIA_FIELDS selection. Most queries go through executeGraphqlQuery, which hands the body
 * to parseAniListResponse and then to parseMediaItem for each media entry. The airing-schedule,
 * details, characters and review paths post their own requests but reuse parseMediaItem and
 * decodeReviewHtmlEntities. Network and parse failures turn into empty lists or null, and the
 * GraphQL paths rethrow cancellation. One OkHttpClient serves every call. The system properties
 * "anilist.url" and "jikan.url" point the two hosts elsewhere, such as at a local stand-in.
 */
package com.example.data.network

import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.model.AnimeRelation
import com.example.data.model.CharacterVa
import com.example.data.model.MalReview
import com.example.data.util.SeasonLabeler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from the shared client, so one instance can serve concurrent callers; every
 * network call blocks, which is why each public entry point wraps its work in
 * withContext(Dispatchers.IO).
 */
class AniListService {
    /**
     * Each request waits at most 15 seconds to connect and 15 seconds between reads; after that,
     * execute throws and the catch blocks below turn the failure into an empty result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Media type for every GraphQL POST body built with toRequestBody.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()


    /**
     * Returns the first page of up to 25 anime that match the search text, ordered by popularity.
     * The text goes in as a GraphQL variable rather than being spliced into the query, so quotes
     * or braces in it stay data.
     */
    suspend fun searchAnime(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val gql = """
            query (${'$'}search: String) {
              Page(page: 1, perPage: 25) {
                media(search: ${'$'}search, type: ANIME, sort: POPULARITY_DESC) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()

        val variablesJson = JSONObject()
        variablesJson.put("search", query)
        
        executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
            put("variables", variablesJson)
        })
    }

    /**
     * Every filter is optional. A blank value, or the UI label "All", leaves its variable out of
     * the request, so AniList applies no constraint for that field. The result is the first page
     * of up to 30 matches.
     */
    suspend fun searchAnimeFiltered(
        query: String? = null,
        format: String? = null,
        status: String? = null,
        season: String? = null,
        seasonYear: Int? = null,
        sort: String? = null,
        genre: String? = null,
        isAdult: Boolean? = false
    ): List<Anime> = withContext(Dispatchers.IO) {
        val gql = """
            query (
                ${'$'}search: String,
                ${'$'}format: MediaFormat,
                ${'$'}status: MediaStatus,
                ${'$'}season: MediaSeason,
                ${'$'}seasonYear: Int,
                ${'$'}sort: [MediaSort],
                ${'$'}genre: String,
                ${'$'}isAdult: Boolean
            ) {
              Page(page: 1, perPage: 30) {
                media(
                    search: ${'$'}search,
                    type: ANIME,
                    format: ${'$'}format,
                    status: ${'$'}status,
                    season: ${'$'}season,
                    seasonYear: ${'$'}seasonYear,
                    sort: ${'$'}sort,
                    genre: ${'$'}genre,
                    isAdult: ${'$'}isAdult
                ) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()

        val variablesJson = JSONObject()
        
        if (!query.isNullOrBlank()) {
            variablesJson.put("search", query)
        }
        // Format labels are upper-cased to match the MediaFormat enum, for example "tv" becomes
        // "TV".
        if (!format.isNullOrBlank() && format != "All") {
            variablesJson.put("format", format.uppercase())
        }
        if (!status.isNullOrBlank() && status != "All") {
            // Maps display labels to MediaStatus values: "Currently Airing" becomes "RELEASING"
            // and "Not Yet Aired" becomes "NOT_YET_RELEASED"; any other label is upper-cased and
            // sent unchanged.
            val mappedStatus = when (status.lowercase()) {
                "currently airing", "releasing" -> "RELEASING"
                "finished airing", "finished" -> "FINISHED"
                "not yet aired" -> "NOT_YET_RELEASED"
                else -> status.uppercase()
            }
            variablesJson.put("status", mappedStatus)
        }
        if (!season.isNullOrBlank() && season != "All") {
            variablesJson.put("season", season.uppercase())
        }
        // Years of 1900 or less are treated as "no year" and omitted.
        if (seasonYear != null && seasonYear > 1900) {
            variablesJson.put("seasonYear", seasonYear)
        }
        
        // "18+" is a pseudo-genre. It never reaches the genre filter and instead forces isAdult to
        // true, as "Hentai" also does.
        val is18Plus = genre.equals("18+", ignoreCase = true)
        val isHentaiGenre = genre.equals("Hentai", ignoreCase = true)
        
        if (!genre.isNullOrBlank() && genre != "All" && !is18Plus) {
            variablesJson.put("genre", genre)
        }
        
        // Example: genre "18+" with isAdult = false sends isAdult true and no genre. Passing
        // isAdult = null with an ordinary genre leaves the isAdult variable out of the request
        // entirely.
        val effectiveIsAdult = if (is18Plus || isHentaiGenre) true else isAdult
        if (effectiveIsAdult != null) {
            variablesJson.put("isAdult", effectiveIsAdult)
        }
        
        // Translates sort labels to MediaSort values; "Title A-Z" becomes TITLE_ROMAJI, and null
        // or any unknown label falls back to POPULARITY_DESC.
        val mappedSort = when (sort?.lowercase()) {
            "recently added", "trending" -> "TRENDING_DESC"
            "score" -> "SCORE_DESC"
            "newest", "release date" -> "START_DATE_DESC"
            "title a-z" -> "TITLE_ROMAJI"
            else -> "POPULARITY_DESC"
        }
        
        // The query declares $sort as [MediaSort], so the single value is wrapped in an array.
        val sortArray = JSONArray()
        sortArray.put(mappedSort)
        variablesJson.put("sort", sortArray)

        executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
            put("variables", variablesJson)
        })
    }

    /**
     * Random.nextInt(1, 30) excludes 30, so the page is 1 to 29 of 10 popular titles each, and one
     * entry of that page is picked at random. The result is null when the request fails or the
     * page is empty.
     */
    suspend fun getRandomAnime(): Anime? = withContext(Dispatchers.IO) {
        val randomPageNum = Random.nextInt(1, 30)
        
        val gql = """
            query (${'$'}page: Int) {
              Page(page: ${'$'}page, perPage: 10) {
                media(type: ANIME, sort: POPULARITY_DESC) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()

        val variablesJson = JSONObject()
        variablesJson.put("page", randomPageNum)

        val results = executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
            put("variables", variablesJson)
        })
        
        if (results.isNotEmpty()) {
            results.random()
        } else {
            null
        }
    }

    /**
     * The first 20 anime by AniList's trending order.
     */
    suspend fun getTrendingAnime(): List<Anime> = withContext(Dispatchers.IO) {
        val gql = """
            query {
              Page(page: 1, perPage: 20) {
                media(type: ANIME, sort: TRENDING_DESC) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()
        
        executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
        })
    }

    /**
     * The first 20 anime by popularity.
     */
    suspend fun getPopularAnime(): List<Anime> = withContext(Dispatchers.IO) {
        val gql = """
            query {
              Page(page: 1, perPage: 20) {
                media(type: ANIME, sort: POPULARITY_DESC) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()
        
        executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
        })
    }

    /**
     * The first 20 anime by average score.
     */
    suspend fun getTopRatedAnime(): List<Anime> = withContext(Dispatchers.IO) {
        val gql = """
            query {
              Page(page: 1, perPage: 20) {
                media(type: ANIME, sort: SCORE_DESC) {
                  ${AniListService.MEDIA_FIELDS}
                }
              }
            }
        """.trimIndent()
        
        executeGraphqlQuery(JSONObject().apply {
            put("query", gql)
        })
    }

    /**
     * Runs loadAnimeByGenre on the IO dispatcher.
     */
    suspend fun getAnimeByGenre(genre: String): List<Anime> = withContext(Dispatchers.IO) {
        loadAnimeByGenre(genre)
    }

    /**
     * Lists up to 50 airing-schedule entries whose airingAt lies strictly between startSec and
     * endSec (Unix seconds), sorted by airing time. It builds its own request because the response
     * path is Page.airingSchedules rather than Page.media.
     */
    suspend fun getAiringSchedule(startSec: Long, endSec: Long): List<AiringScheduleItem> = withContext(Dispatchers.IO) {
        val gql = """
            query (${'$'}start: Int, ${'$'}end: Int) {
              Page(page: 1, perPage: 50) {
                airingSchedules(airingAt_greater: ${'$'}start, airingAt_lesser: ${'$'}end, sort: TIME) {
                  id
                  airingAt
                  timeUntilAiring
                  episode
                  media {
                    ${AniListService.MEDIA_FIELDS}
                  }
                }
              }
            }
        """.trimIndent()

        val variablesJson = JSONObject()
        variablesJson.put("start", startSec)
        variablesJson.put("end", endSec)

        val jsonToPost = JSONObject().apply {
            put("query", gql)
            put("variables", variablesJson)
        }

        // A server that cannot be reached throws out of here, so the schedule screen can tell a
        // failed fetch (it falls back to stored titles) from a day with no airings.
        val responseBodyStr = run {
            val request = Request.Builder()
                .url(graphqlUrl)
                .post(jsonToPost.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            // The return@withContext inside use exits the whole function with an empty list when
            // the body is missing; use still closes the response first.
            client.newCall(request).execute().use { response ->
                response.body?.string() ?: return@withContext emptyList()
            }
        }

        try {
            val root = JSONObject(responseBodyStr)
            val list = ArrayList<AiringScheduleItem>()
            val dataObj = root.optJSONObject("data") ?: return@withContext emptyList()
            val pageObj = dataObj.optJSONObject("Page") ?: return@withContext emptyList()
            val schedules = pageObj.optJSONArray("airingSchedules") ?: return@withContext emptyList()

            for (i in 0 until schedules.length()) {
                val scheduleObj = schedules.getJSONObject(i)
                val id = scheduleObj.optInt("id", 0)
                val airingAt = scheduleObj.optLong("airingAt", 0L)
                val timeUntilAiring = scheduleObj.optLong("timeUntilAiring", 0L)
                // An entry without an episode number is recorded as episode 1.
                val episode = scheduleObj.optInt("episode", 1)
                
                // Entries whose media is missing, or whose media fails parseMediaItem, are
                // skipped, so the result can be shorter than the schedule array.
                val mediaObj = scheduleObj.optJSONObject("media") ?: continue
                val anime = parseMediaItem(mediaObj)
                if (anime != null) {
                    list.add(AiringScheduleItem(
                        id = id,
                        airingAt = airingAt,
                        timeUntilAiring = timeUntilAiring,
                        episode = episode,
                        anime = anime
                    ))
                }
            }
            list
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Runs loadAnimeDetailsWithRelations on the IO dispatcher.
     */
    suspend fun getAnimeDetailsWithRelations(animeId: String): Pair<Anime?, List<AnimeRelation>> = withContext(Dispatchers.IO) {
        loadAnimeDetailsWithRelations(animeId)
    }

    /**
     * Runs loadAnimeCharacters on the IO dispatcher.
     */
    suspend fun getAnimeCharacters(animeId: String): List<CharacterVa> = withContext(Dispatchers.IO) {
        loadAnimeCharacters(animeId)
    }

    /**
     * Jikan is tried first, and only when a MAL id is present. AniList is queried only if that
     * yields nothing, so the two sources are never merged.
     */
    suspend fun getMalReviews(animeId: String, malId: String?): List<MalReview> = withContext(Dispatchers.IO) {
        // A blank or "0" malId falls back to the text after "mal_" in animeId. For example, malId "0"
        // with animeId "mal_5114" resolves to "5114", while animeId "21" resolves to null.
        val resolvedMalId = malId?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
            ?: if (animeId.startsWith("mal_")) animeId.removePrefix("mal_").trim().takeIf { it.isNotEmpty() && it != "0" } else null

        val jikanReviews = if (resolvedMalId != null) fetchJikanReviews(resolvedMalId) else emptyList()
        // AniList receives the resolved id, so a "mal_" title is still looked up by its MAL id.
        jikanReviews.ifEmpty { fetchAniListReviewsFallback(animeId, resolvedMalId) }
    }

    /**
     * Builds a GraphQL query for the twenty most popular anime in one genre and passes it to
     * executeGraphqlQuery, whose result is returned unchanged.
     */
    private fun loadAnimeByGenre(genre: String): List<Anime> {
        val isExplicit18Plus = genre.equals("18+", ignoreCase = true)
        val isHentai = genre.equals("Hentai", ignoreCase = true)
        val query = """
                query (${'$'}genre: String, ${'$'}isAdult: Boolean) {
                  Page(page: 1, perPage: 20) {
                    media(type: ANIME, genre: ${'$'}genre, isAdult: ${'$'}isAdult, sort: POPULARITY_DESC) {
                      ${AniListService.MEDIA_FIELDS}
                    }
                  }
                }
        """.trimIndent()
        val jsonBody = JSONObject().apply {
            put("query", query)
            put("variables", JSONObject().apply {
                // "18+" is not a real genre: it only asks for adult titles of any genre
                if (!isExplicit18Plus) put("genre", genre)
                // isAdult is true only for "18+" or "Hentai" in any case, so "Action" excludes adult
                // titles while "hentai" asks for adult ones only.
                put("isAdult", isExplicit18Plus || isHentai)
            })
        }
        return executeGraphqlQuery(jsonBody)
    }

    /**
     * Loads one anime and its related media from AniList in a single GraphQL call. parseMediaItem
     * turns the Media object into an Anime. Each relation edge becomes an AnimeRelation, which
     * SeasonLabeler then gives a season label and number. A failure anywhere before the result is
     * built yields a null anime with no relations, while cancellation passes through.
     */
    private fun loadAnimeDetailsWithRelations(animeId: String): Pair<Anime?, List<AnimeRelation>> {
        return try {
            // Ids prefixed with "mal_" are MyAnimeList ids and are looked up via idMal
            val isMalIdLookup = animeId.startsWith("mal_")
            val idStr = if (isMalIdLookup) animeId.removePrefix("mal_") else animeId
            // A non-numeric id returns a null anime and no relations without sending a request.
            val idInt = idStr.toIntOrNull() ?: return null to emptyList()

            val mediaFilterArg = if (isMalIdLookup) "idMal: \$id" else "id: \$id"
            val query = """
                query (${'$'}id: Int) {
                  Media($mediaFilterArg, type: ANIME) {
                    ${AniListService.MEDIA_FIELDS}
                    relations {
                      edges {
                        relationType
                        node {
                          id
                          title {
                            romaji
                            english
                          }
                          coverImage {
                            large
                          }
                          format
                        }
                      }
                    }
                  }
                }
            """.trimIndent()

            val jsonBody = JSONObject().apply {
                put("query", query)
                put("variables", JSONObject().apply {
                    put("id", idInt)
                })
            }

            val request = Request.Builder()
                .url(graphqlUrl)
                .post(jsonBody.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            // use is inline, so the early returns inside it leave the whole function and still close
            // the response.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return null to emptyList()
                val json = JSONObject(body)
                val dataObj = json.optJSONObject("data") ?: return null to emptyList()
                val mediaObj = dataObj.optJSONObject("Media") ?: return null to emptyList()

                // Keep the caller's "mal_" id so the anime can be matched with the request
                val parsedAnime = parseMediaItem(mediaObj)?.let { anime ->
                    if (isMalIdLookup) anime.copy(id = animeId) else anime
                }
                // Relations are gathered even when parseMediaItem yields null, so the pair can hold a
                // null anime with a non-empty list.
                val relations = mutableListOf<AnimeRelation>()
                val relationsObj = mediaObj.optJSONObject("relations")
                val edgesArr = relationsObj?.optJSONArray("edges")

                if (edgesArr != null) {
                    for (i in 0 until edgesArr.length()) {
                        // getJSONObject throws if an edge is not an object, and the catch below then
                        // discards the anime as well.
                        val edge = edgesArr.getJSONObject(i)
                        // Underscores become spaces, so "SIDE_STORY" becomes "SIDE STORY"; a missing
                        // type becomes "RELATED".
                        val relType = edge.optString("relationType", "RELATED").replace("_", " ")
                        val nodeObj = edge.optJSONObject("node") ?: continue

                        // getInt throws when the node has no numeric id, which ends the whole call in
                        // the generic catch.
                        val relId = nodeObj.getInt("id").toString()
                        val titleObj = nodeObj.optJSONObject("title")
                        // English is preferred, then romaji. Empty values and the literal text "null"
                        // are skipped, and with neither title present the result is "Related Anime".
                        val relTitle = titleObj?.optString("english")?.takeIf { it.isNotEmpty() && it != "null" }
                            ?: titleObj?.optString("romaji")?.takeIf { it.isNotEmpty() && it != "null" }
                            ?: "Related Anime"
                        val relCover = nodeObj.optJSONObject("coverImage")?.optString("large", "") ?: ""
                        val relFormat = nodeObj.optString("format", "TV")

                        // The last flag is true only when the relation's numeric id equals animeId
                        // exactly as passed, so it is never true for a "mal_" id.
                        relations.add(AnimeRelation(relId, relTitle, relCover, relType, relFormat, relId == animeId))
                    }
                }
                // A second pass fills the season fields via copy, sending title, relation type, format
                // and "Season" to SeasonLabeler; edge order is kept.
                parsedAnime to relations.map { relation ->
                    relation.copy(
                        friendlyLabel = SeasonLabeler.seasonLabel(
                            relation.title,
                            relation.relationType,
                            relation.format,
                            "Season"
                        ),
                        seasonNumber = SeasonLabeler.seasonNumberFromTitle(relation.title)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch so the coroutine can still be
            // stopped.
            throw e
        } catch (e: Exception) {
            null to emptyList()
        }
    }

    /**
     * Fetches up to sixteen characters of one anime from the AniList GraphQL endpoint, each paired
     * with its first Japanese voice actor, and maps them to CharacterVa. The id decides which field
     * is filtered on. The request is built and sent synchronously on client, and the response JSON
     * is then walked level by level. A missing level or any exception other than cancellation gives
     * an empty list, so callers never see a partial error.
     */
    private fun loadAnimeCharacters(animeId: String): List<CharacterVa> {
        return try {
            // Ids prefixed with "mal_" are MyAnimeList ids and are looked up via idMal
            val isMalIdLookup = animeId.startsWith("mal_")
            val idStr = if (isMalIdLookup) animeId.removePrefix("mal_") else animeId
            // A non-numeric id such as "mal_abc" or "12x" returns an empty list before any request is
            // sent.
            val idInt = idStr.toIntOrNull() ?: return emptyList()

            // The query variable is always the Int $id; only the filtered field changes, so "mal_21"
            // queries idMal 21 and "21" queries id 21.
            val mediaFilterArg = if (isMalIdLookup) "idMal: \$id" else "id: \$id"
            val query = """
                    query (${'$'}id: Int) {
                      Media($mediaFilterArg, type: ANIME) {
                        characters(page: 1, perPage: 16, sort: [ROLE, RELEVANCE]) {
                          edges {
                            role
                            node {
                              id
                              name {
                                full
                              }
                              image {
                                large
                              }
                            }
                            voiceActors(language: JAPANESE) {
                              name {
                                full
                              }
                              image {
                                large
                              }
                              languageV2
                            }
                          }
                        }
                      }
                    }
                """.trimIndent()

            val jsonBody = JSONObject().apply {
                put("query", query)
                put("variables", JSONObject().apply {
                    put("id", idInt)
                })
            }

            val request = Request.Builder()
                .url(graphqlUrl)
                .post(jsonBody.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            // use closes the response once the body is read; a missing body gives an empty list.
            val responseBody = client.newCall(request).execute().use { resp -> resp.body?.string() }
                ?: return emptyList()

            // Malformed JSON throws here, and the generic catch below turns that into an empty list.
            val rootJson = JSONObject(responseBody)
            val dataObj = rootJson.optJSONObject("data") ?: return emptyList()
            val mediaObj = dataObj.optJSONObject("Media") ?: return emptyList()
            val charsObj = mediaObj.optJSONObject("characters") ?: return emptyList()
            val edgesArr = charsObj.optJSONArray("edges") ?: return emptyList()

            val list = mutableListOf<CharacterVa>()
            for (i in 0 until edgesArr.length()) {
                // Edges that are not objects or have no node are skipped, so one bad entry does not
                // empty the whole list.
                val edgeObj = edgesArr.optJSONObject(i) ?: continue
                val role = edgeObj.optString("role", "MAIN")
                val nodeObj = edgeObj.optJSONObject("node") ?: continue

                // A character without an id falls back to its edge index, so the fourth edge would get
                // "3".
                val charId = nodeObj.optInt("id", i).toString()
                val nameObj = nodeObj.optJSONObject("name")
                val charName = nameObj?.optString("full", "Character") ?: "Character"
                val imageObj = nodeObj.optJSONObject("image")
                val charImage = imageObj?.optString("large", "") ?: ""

                val vaArr = edgeObj.optJSONArray("voiceActors")
                // Only the first voice actor is kept. With none, the name and image are empty and the
                // language defaults to "Japanese".
                val vaObj = if (vaArr != null && vaArr.length() > 0) vaArr.optJSONObject(0) else null
                val vaName = vaObj?.optJSONObject("name")?.optString("full", "") ?: ""
                val vaImage = vaObj?.optJSONObject("image")?.optString("large", "") ?: ""
                val vaLang = vaObj?.optString("languageV2", "Japanese") ?: "Japanese"

                list.add(CharacterVa(
                    id = charId,
                    characterName = charName,
                    characterImage = charImage,
                    role = role,
                    vaName = vaName,
                    vaImage = vaImage,
                    vaLanguage = vaLang
                ))
            }
            list
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. This catch must stay before the
            // generic one, which would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Decodes the few HTML entities and escaped newlines seen in review text. "&amp;" is replaced
     * last so that "&amp;lt;" becomes the literal "&lt;" rather than being decoded twice into "<".
     */
    private fun decodeReviewHtmlEntities(input: String): String {
        // Literal backslash sequences such as \r\n are turned into real newlines before real CRLF
        // pairs are normalised.
        return input
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\r\n", "\n")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&rsquo;", "’")
            .replace("&lsquo;", "‘")
            .replace("&rdquo;", "”")
            .replace("&ldquo;", "“")
            .replace("&mdash;", "—")
            .replace("&ndash;", "–")
            .replace("&hellip;", "…")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }

    /**
     * Parses a Jikan reviews response into MalReview objects, skipping entries that are not
     * objects or have blank text. Any exception discards the whole list, including reviews already
     * parsed.
     */
    internal fun parseJikanReviewsJson(jsonString: String): List<MalReview> {
        val reviews = ArrayList<MalReview>()
        return try {
            val root = JSONObject(jsonString)
            val dataArray = root.optJSONArray("data") ?: return emptyList()

            for (i in 0 until dataArray.length()) {
                val obj = dataArray.optJSONObject(i) ?: continue
                
                // Missing ids fall back to the position plus one, giving ids like "mal_rev_3".
                val malId = obj.optInt("mal_id", i + 1).toString()
                val userObj = obj.optJSONObject("user")
                val reviewerName = userObj?.optString("username")?.takeIf { it.isNotBlank() } ?: "MAL Reviewer"
                val avatarUrl = userObj?.optJSONObject("images")?.optJSONObject("jpg")?.optString("image_url") ?: ""
                // A missing score becomes 8, and out-of-range values are clamped, so 0 becomes 1
                // and 12 becomes 10.
                val score = obj.optInt("score", 8).coerceIn(1, 10)
                val rawReview = obj.optString("review", "").trim()
                if (rawReview.isBlank()) continue

                val reviewBodyPlain = decodeReviewHtmlEntities(rawReview).trim()
                // The summary is the first non-blank line after removing bracket tags such as [b]
                // or [/spoiler], img(...) markers, markdown image syntax and "~~~" rules, cut to
                // 120 characters; the full decoded text is kept as the body.
                val summaryPlain = reviewBodyPlain
                    .replace(Regex("\\[/?[a-zA-Z0-9= _\"'-]+\\]"), "")
                    .replace(Regex("img\\d*%?\\([^)]*\\)", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("!\\[[^\\]]*\\]\\([^)]*\\)"), "")
                    .replace("~~~", "")
                    .lineSequence()
                    .firstOrNull { it.isNotBlank() }
                    ?.trim()
                    ?.take(120) ?: ""
                val dateRaw = obj.optString("date", "")
                // Keeps only the first ten characters, the yyyy-MM-dd part of an ISO timestamp;
                // shorter strings pass through unchanged.
                val formattedDate = if (dateRaw.length >= 10) dateRaw.substring(0, 10) else dateRaw
                val isSpoiler = obj.optBoolean("is_spoiler", false)
                val isPreliminary = obj.optBoolean("is_preliminary", false)
                val episodesWatched = obj.optInt("episodes_watched", 0)
                val likes = obj.optJSONObject("reactions")?.optInt("overall", 0) ?: 0

                reviews.add(
                    MalReview(
                        id = "mal_rev_$malId",
                        author = reviewerName,
                        avatarUrl = avatarUrl,
                        score = score,
                        summary = summaryPlain,
                        body = reviewBodyPlain,
                        date = formattedDate,
                        isSpoiler = isSpoiler,
                        isPreliminary = isPreliminary,
                        episodesWatched = episodesWatched,
                        helpfulCount = likes,
                        source = "MyAnimeList"
                    )
                )
            }
            reviews
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Requests preliminary and spoiler reviews too. Any non-2xx status, missing body or exception
     * yields an empty list, which sends getMalReviews on to the AniList path.
     */
    private fun fetchJikanReviews(malId: String): List<MalReview> {
        return try {
            val request = Request.Builder()
                .url("${System.getProperty("jikan.url", "https://api.jikan.moe")}/v4/anime/$malId/reviews?preliminary=true&spoilers=true")
                .header("Accept", "application/json")
                .header("User-Agent", "ZenithAnime/2.0")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val bodyStr = response.body?.string() ?: return emptyList()
                parseJikanReviewsJson(bodyStr)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Loads reviews from AniList, looked up by AniList id or MAL id. */
    private fun fetchAniListReviewsFallback(animeId: String, malId: String?): List<MalReview> {
        return try {
            // Example: animeId "mal_5114" with malId null selects the idMal lookup with id 5114.
            // An animeId of "21" uses the AniList id 21 even when malId is set. A non-numeric id
            // yields an empty list.
            val useMalLookup =
                animeId.startsWith("mal_") || (animeId.toIntOrNull() == null && !malId.isNullOrBlank())
            val numericId = if (useMalLookup) {
                (malId ?: animeId.removePrefix("mal_")).toIntOrNull()
            } else {
                animeId.toIntOrNull()
            } ?: return emptyList()

            val gql = """
                query (${'$'}id: Int) {
                  Media(${if (useMalLookup) "idMal: ${'$'}id" else "id: ${'$'}id"}, type: ANIME) {
                    reviews(sort: RATING_DESC, perPage: 10) {
                      nodes {
                        id
                        score
                        rating
                        summary
                        body
                        createdAt
                        user {
                          name
                          avatar {
                            large
                          }
                        }
                      }
                    }
                  }
                }
            """.trimIndent()

            val jsonToPost = JSONObject().apply {
                put("query", gql)
                put("variables", JSONObject().apply { put("id", numericId) })
            }

            val request = Request.Builder()
                .url(graphqlUrl)
                .post(jsonToPost.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: return emptyList()
                val root = JSONObject(bodyStr)
                val nodes = root.optJSONObject("data")
                    ?.optJSONObject("Media")
                    ?.optJSONObject("reviews")
                    ?.optJSONArray("nodes") ?: return emptyList()

                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val reviews = ArrayList<MalReview>()

                for (i in 0 until nodes.length()) {
                    val node = nodes.optJSONObject(i) ?: continue
                    val reviewId = node.optInt("id", i + 1).toString()
                    val userObj = node.optJSONObject("user")
                    val reviewerName = userObj?.optString("name")?.takeIf { it.isNotBlank() } ?: "Reviewer"
                    val avatarUrl = userObj?.optJSONObject("avatar")?.optString("large") ?: ""
                    // AniList scores are 0–100, and integer division maps them to 1–10: 85 gives
                    // 8, and 5 gives 0, which is clamped to 1. A missing score counts as 80.
                    val rawScore = node.optInt("score", 80)
                    val score = (rawScore / 10).coerceIn(1, 10)

                    val summary = decodeReviewHtmlEntities(node.optString("summary", "")).trim()
                    // Converts the HTML subset in AniList bodies to plain text: line breaks become
                    // newlines, hr becomes a "---" line, paragraph ends become blank lines, and an
                    // img tag with an http(s) src becomes a markdown image on its own line.
                    val reviewBody = decodeReviewHtmlEntities(node.optString("body", ""))
                        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                        .replace(Regex("<hr\\s*/?>", RegexOption.IGNORE_CASE), "\n---\n")
                        .replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n\n")
                        .replace(
                            Regex("<img[^>]+src=[\"'](https?://[^\"']+)[\"'][^>]*>", RegexOption.IGNORE_CASE),
                            "\n![]($1)\n"
                        )
                        .trim()

                    // Only reviews with neither body nor summary are dropped.
                    if (reviewBody.isBlank() && summary.isBlank()) continue

                    val createdAt = node.optLong("createdAt", 0L)
                    // createdAt is Unix seconds, so it is multiplied by 1000 for Date; zero or
                    // missing leaves the date empty.
                    val dateRaw = if (createdAt > 0L) {
                        try {
                            dateFormat.format(Date(createdAt * 1000L))
                        } catch (_: Exception) {
                            ""
                        }
                    } else {
                        ""
                    }

                    reviews.add(
                        MalReview(
                            id = "ani_rev_$reviewId",
                            author = reviewerName,
                            avatarUrl = avatarUrl,
                            score = score,
                            summary = summary,
                            body = reviewBody.ifBlank { summary },
                            date = dateRaw,
                            isSpoiler = false,
                            isPreliminary = false,
                            episodesWatched = 0,
                            source = "AniList",
                            helpfulCount = node.optInt("rating", 0)
                        )
                    )
                }
                reviews
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Posts a GraphQL body and parses the Page.media list. The HTTP status is not checked, so an
     * error response simply parses to an empty list because it has no data.Page.media.
     */
    private fun executeGraphqlQuery(jsonToPost: JSONObject): List<Anime> {
        val responseBodyStr = try {
            val request = Request.Builder()
                .url(graphqlUrl)
                .post(jsonToPost.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                response.body?.string() ?: return emptyList()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return emptyList()
        }

        return parseAniListResponse(responseBodyStr)
    }

    /**
     * list is created outside the try, so if an exception hits partway through the array, the
     * anime parsed before it are still returned.
     */
    private fun parseAniListResponse(jsonStr: String): List<Anime> {
        val list = ArrayList<Anime>()
        try {
            val root = JSONObject(jsonStr)
            val dataObj = root.optJSONObject("data") ?: return emptyList()
            val pageObj = dataObj.optJSONObject("Page") ?: return emptyList()
            val mediaArray = pageObj.optJSONArray("media") ?: return emptyList()

            for (i in 0 until mediaArray.length()) {
                // getJSONObject throws on a non-object entry, which ends the loop through the
                // outer catch, while parseMediaItem failures skip only that entry.
                val item = mediaArray.getJSONObject(i)
                val anime = parseMediaItem(item) ?: continue
                list.add(anime)
            }
        } catch (e: Exception) {
            // Ignore malformed or empty response schemas
        }
        return list
    }

    /**
     * Builds an Anime from one media object, filling every missing field with a default. It
     * returns null only when something throws, most directly a missing or non-integer id.
     */
    internal fun parseMediaItem(item: JSONObject): Anime? {
        return try {
            val id = item.getInt("id").toString()
            val malId = item.optInt("idMal", 0).toString()
            
            val titleObj = item.optJSONObject("title")
            // Title values are rejected when empty or equal to the text "null", so a JSON null
            // never reaches the display title.
            val englishTitleRaw = titleObj?.optString("english")?.takeIf { it.isNotEmpty() && it != "null" }
            val romajiTitle = titleObj?.optString("romaji")?.takeIf { it.isNotEmpty() && it != "null" }
            val nativeTitle = titleObj?.optString("native")?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
            
            // Synonyms may hold an English title when the English key is unusable
            val synonymsArray = item.optJSONArray("synonyms")
            val synonyms = ArrayList<String>()
            if (synonymsArray != null) {
                for (k in 0 until synonymsArray.length()) {
                    val syn = synonymsArray.optString(k, "").trim()
                    if (syn.isNotEmpty()) synonyms.add(syn)
                }
            }
            
            // If englishTitleRaw is missing or is just another spelling of the romajiTitle, look in the synonyms
            val resolvedEnglishTitle = when {
                // Example: english "Attack on Titan" with romaji "Shingeki no Kyojin" is kept as
                // is. An english value that only respells the romaji falls through to the synonym
                // search.
                englishTitleRaw != null && (romajiTitle == null || !isSimilarToRomaji(englishTitleRaw, romajiTitle)) -> englishTitleRaw
                else -> {
                    // Try to locate a more conventional, English-sounding title from synonyms
                    synonyms.firstOrNull { syn ->
                        if (romajiTitle != null && isSimilarToRomaji(syn, romajiTitle)) {
                            false // Skip it, it's another romaji spelling
                        } else {
                            // Accept only synonyms made entirely of ASCII characters
                            syn.all { it.code < 128 }
                        }
                    } ?: englishTitleRaw // Fallback gracefully to whatever was in the English key
                }
            }
            
            // The display title prefers the resolved English title, then the romaji title, then a
            // fixed placeholder.
            val title = resolvedEnglishTitle ?: romajiTitle ?: "Anime Title"
            
            val coverObj = item.optJSONObject("coverImage")
            // Prefers the extraLarge cover, then large; the banner reuses the poster when absent,
            // so both are non-null strings that may be empty.
            val poster = coverObj?.optString("extraLarge")?.takeIf { it.isNotEmpty() && it != "null" }
                ?: coverObj?.optString("large")?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
                
            val bannerImage = item.optString("bannerImage").takeIf { it.isNotEmpty() && it != "null" } ?: poster
            
            val rawDesc = item.optString("description", "")
            // Strips every HTML tag but leaves entities undecoded.
            val cleanDesc = rawDesc.replace(Regex("<[^>]*>"), "")
            
            val averageScore = item.optDouble("averageScore", 80.0)
            // averageScore is 0–100, so 73 becomes 7.3; a score of 0 yields 0.0, which the
            // constructor below replaces with 8.0.
            val normalizedScore = averageScore / 10.0
            
            val status = item.optString("status", "RELEASING") // RELEASING, FINISHED, NOT_YET_RELEASED
            // null means the episode count is unknown, which keeps a 0 from being mistaken for a
            // real count in computedEpisodes.
            val rawEpisodeCount = if (item.isNull("episodes") || !item.has("episodes")) null else item.optInt("episodes", 0)
            
            val seasonYear = item.optInt("seasonYear", 2024)
            // The season text reads like the model's "Fall 2024": AniList's "FALL" is title-cased
            // and the year follows; without a season only the year is kept.
            val releaseSeason = item.optString("season", "").takeIf { it.isNotEmpty() && it != "null" }
                ?.let { "${it.lowercase().replaceFirstChar { c -> c.uppercase() }} $seasonYear" } ?: seasonYear.toString()
            val format = item.optString("format", "TV")
            val isAdult = item.optBoolean("isAdult", false)
            
            val genresArray = item.optJSONArray("genres")
            val genresList = ArrayList<String>()
            if (genresArray != null) {
                for (g in 0 until genresArray.length()) {
                    genresList.add(genresArray.getString(g))
                }
            }
            // Assign standard 18+/Adult tag if AniList specifies it
            if (isAdult && genresList.none { it.equals("18+", ignoreCase = true) }) {
                genresList.add("18+")
            }
            
            // Genres are joined as "Action, Drama"; an empty list becomes "Anime". contentRating
            // below searches this joined string.
            val genresStr = if (genresList.isNotEmpty()) genresList.joinToString(", ") else "Anime"
            
            val studiosObj = item.optJSONObject("studios")
            val nodesArray = studiosObj?.optJSONArray("nodes")
            // Only the first node of the main-studio list is used.
            val studio = if (nodesArray != null && nodesArray.length() > 0) {
                nodesArray.getJSONObject(0).optString("name", "Studio")
            } else "Studio"
            
            val nextAiringObj = item.optJSONObject("nextAiringEpisode")
            // takeIf turns zero values into null, so callers can test for an upcoming episode with
            // a null check.
            val nextEp = nextAiringObj?.optInt("episode", 0)?.takeIf { it > 0 }
            val airingTimeUntilSec = nextAiringObj?.optLong("timeUntilAiring", 0L)?.takeIf { it > 0L }
            val airingAtSec = nextAiringObj?.optLong("airingAt", 0L)?.takeIf { it > 0L }
            
            // Fallback math for the episode count
            val computedEpisodes = when {
                // Example: episodes missing and the next airing episode is 5 gives 4 aired
                // episodes. A FINISHED show with no count and no next episode gets 12, and
                // anything else gets 0.
                rawEpisodeCount != null && rawEpisodeCount > 0 -> rawEpisodeCount
                nextEp != null -> (nextEp - 1).coerceAtLeast(0)
                status.equals("FINISHED", ignoreCase = true) -> 12
                else -> 0
            }
            
            Anime(
                id = id,
                malId = malId,
                title = title,
                englishTitle = resolvedEnglishTitle ?: "",
                romajiTitle = romajiTitle ?: "",
                nativeTitle = nativeTitle,
                coverImage = poster,
                bannerImage = bannerImage,
                synopsis = if (cleanDesc.isEmpty()) "No synopsis available." else cleanDesc,
                rating = if (normalizedScore > 0) normalizedScore else 8.0,
                ageRating = when {
                    // Checked in order: the adult flag or a Hentai genre gives "18+", then Ecchi
                    // or Horror gives "R", and everything else is "PG-13".
                    isAdult -> "18+"
                    genresStr.contains("Hentai", ignoreCase = true) -> "18+"
                    genresStr.contains("Ecchi", ignoreCase = true) ||
                        genresStr.contains("Horror", ignoreCase = true) -> "R"
                    else -> "PG-13"
                },
                quality = "HD",
                year = seasonYear,
                season = releaseSeason,
                status = status,
                type = format,
                totalEpisodes = computedEpisodes,
                genres = genresStr,
                studio = studio,
                scheduleDay = "Sun",
                scheduleTime = "20:00",
                isFavorite = false,
                isInWatchlist = false,
                isCompleted = false,
                nextAiringEpisode = nextEp,
                nextAiringTimeUntilSec = airingTimeUntilSec,
                nextAiringAtTimestamp = airingAtSec
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Compares two titles after lower-casing, dropping everything but letters and digits, and
     * collapsing "ou", "oo" and "uu". For example "Shingeki no Kyoujin" and "Shingeki no Kyojin"
     * both reduce to "shingekinokyojin". Blank input is never similar.
     */
    private fun isSimilarToRomaji(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return false
        val aclean = a.lowercase().filter { it.isLetterOrDigit() }
            .replace("ou", "o").replace("oo", "o").replace("uu", "u")
        val bclean = b.lowercase().filter { it.isLetterOrDigit() }
            .replace("ou", "o").replace("oo", "o").replace("uu", "u")
        return aclean == bclean
    }

    companion object {
        /**
         * The GraphQL endpoint every query posts to. The system property "anilist.url" points it
         * at another server, such as a local stand-in; the public endpoint is the default.
         */
        internal val graphqlUrl: String
            get() = System.getProperty("anilist.url", "https://graphql.anilist.co")

        /**
         * The shared media selection spliced into every media query. Its fields are exactly the
         * ones parseMediaItem reads, so a field added to the parser must also be added here or it
         * will always take its default. studios(isMain: true) limits the studio nodes to main
         * studios.
         */
        internal const val MEDIA_FIELDS = """
            id
            idMal
            title {
              romaji
              english
              native
            }
            synonyms
            coverImage {
              large
              extraLarge
            }
            bannerImage
            description
            averageScore
            status
            episodes
            season
            seasonYear
            format
            isAdult
            genres
            studios(isMain: true) {
              nodes {
                name
              }
            }
            nextAiringEpisode {
              airingAt
              timeUntilAiring
              episode
            }
        """
    }
}
