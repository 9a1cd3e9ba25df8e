/*
 * Imports a user's public anime list from MyAnimeList or AniList, without signing in. The
 * MyAnimeList path pages through the list JSON behind the profile's list page; the AniList path
 * asks the GraphQL endpoint for the user's MediaListCollection and reuses AniListService's media
 * parsing. Both return Anime rows whose watchStatus holds a WatchStatus name and whose malId is
 * filled, ready for the repository's importWatchlist. An unknown user, a private list or a network
 * failure comes back as a failed Result; cancellation is rethrown.
 */
package com.example.data.network

import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MalSyncService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Only used for its media parser, so AniList entries come out exactly like catalogue rows.
     */
    private val aniListService = AniListService()

    /**
     * Reads every entry of the user's MyAnimeList list. MAL-only titles get the "mal_<id>" id used
     * elsewhere for MyAnimeList ids, so importWatchlist matches them to stored rows by malId.
     */
    suspend fun importFromMyAnimeList(username: String): Result<List<Anime>> = withContext(Dispatchers.IO) {
        try {
            val list = ArrayList<Anime>()
            // status=7 asks for all statuses; the server answers in pages, and an empty page ends
            // the list.
            while (true) {
                val url = System.getProperty("mal.url", "https://myanimelist.net").toHttpUrl().newBuilder()
                    .addPathSegment("animelist")
                    .addPathSegment(username.trim())
                    .addPathSegment("load.json")
                    .addQueryParameter("status", "7")
                    .addQueryParameter("offset", list.size.toString())
                    .build()
                val request = Request.Builder().url(url).header("Accept", "application/json").build()
                val page = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("MyAnimeList list of \"$username\" not found or private (HTTP ${response.code})")
                    }
                    JSONArray(response.body?.string() ?: "[]")
                }
                if (page.length() == 0) break
                for (i in 0 until page.length()) {
                    val entry = page.getJSONObject(i)
                    val malId = entry.getInt("anime_id").toString()
                    val romaji = entry.optString("anime_title", "")
                    val english = entry.optString("anime_title_eng", "").takeIf { it.isNotBlank() && it != "null" } ?: ""
                    val cover = entry.optString("anime_image_path", "")
                    val genres = entry.optJSONArray("genres")
                    list.add(
                        Anime(
                            id = "mal_$malId",
                            malId = malId,
                            title = english.ifBlank { romaji },
                            englishTitle = english,
                            romajiTitle = romaji,
                            coverImage = cover,
                            bannerImage = cover,
                            synopsis = "No synopsis available.",
                            // MAL airing status: 1 airing, 2 finished, 3 not yet aired.
                            status = when (entry.optInt("anime_airing_status", 2)) {
                                1 -> "RELEASING"
                                3 -> "NOT_YET_RELEASED"
                                else -> "FINISHED"
                            },
                            type = entry.optString("anime_media_type_string", "TV"),
                            totalEpisodes = entry.optInt("anime_num_episodes", 0),
                            genres = if (genres != null && genres.length() > 0) {
                                (0 until genres.length()).joinToString(", ") { genres.getJSONObject(it).optString("name") }
                            } else "Anime",
                            // MAL list status: 1 watching, 2 completed, 3 on hold, 4 dropped,
                            // 6 plan to watch.
                            watchStatus = when (entry.optInt("status", 1)) {
                                2 -> WatchStatus.COMPLETED
                                3 -> WatchStatus.ON_HOLD
                                4 -> WatchStatus.DROPPED
                                6 -> WatchStatus.PLAN_TO_WATCH
                                else -> WatchStatus.WATCHING
                            }.name
                        )
                    )
                }
            }
            Result.success(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reads every list of the user's AniList collection. A title kept in a custom list as well as
     * a status list is returned once.
     */
    suspend fun importFromAniList(username: String): Result<List<Anime>> = withContext(Dispatchers.IO) {
        try {
            val gql = """
                query (${'$'}userName: String) {
                  MediaListCollection(userName: ${'$'}userName, type: ANIME) {
                    lists {
                      entries {
                        status
                        media {
                          ${AniListService.MEDIA_FIELDS}
                        }
                      }
                    }
                  }
                }
            """.trimIndent()
            val jsonToPost = JSONObject().apply {
                put("query", gql)
                put("variables", JSONObject().apply { put("userName", username.trim()) })
            }
            val request = Request.Builder()
                .url(AniListService.graphqlUrl)
                .post(jsonToPost.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()
            val root = client.newCall(request).execute().use { response -> JSONObject(response.body?.string() ?: "{}") }

            // An unknown user or a private list gives no collection and an errors array instead.
            val lists = root.optJSONObject("data")?.optJSONObject("MediaListCollection")?.optJSONArray("lists")
                ?: throw IOException(
                    root.optJSONArray("errors")?.optJSONObject(0)?.optString("message")
                        ?: "AniList list of \"$username\" not found"
                )
            val list = ArrayList<Anime>()
            for (i in 0 until lists.length()) {
                val entries = lists.getJSONObject(i).optJSONArray("entries") ?: continue
                for (j in 0 until entries.length()) {
                    val entry = entries.getJSONObject(j)
                    val anime = aniListService.parseMediaItem(entry.optJSONObject("media") ?: continue) ?: continue
                    val status = when (entry.optString("status")) {
                        "COMPLETED" -> WatchStatus.COMPLETED
                        "PAUSED" -> WatchStatus.ON_HOLD
                        "DROPPED" -> WatchStatus.DROPPED
                        "PLANNING" -> WatchStatus.PLAN_TO_WATCH
                        else -> WatchStatus.WATCHING // CURRENT and REPEATING
                    }
                    list.add(anime.copy(watchStatus = status.name))
                }
            }
            Result.success(list.distinctBy { it.id })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
