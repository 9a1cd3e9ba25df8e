/*
 * Looks up opening and ending themes on the AnimeThemes API, first by AniList id and then by title
 * search. It turns the themes of the first matching anime into AnimeTheme items that have a video
 * link. getAnimeThemes runs on the IO dispatcher and decides between the two lookups, while
 * fetchThemesFromUrl makes one blocking request and parses it. Both share one OkHttpClient with
 * 12-second connect and read timeouts.
 */
package com.example.data.network

import com.example.data.model.AnimeTheme
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AnimeThemesService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Base of the AnimeThemes API. The system property "animethemes.url" points it at another
     * server, such as a local stand-in; the public API is the default.
     */
    private val apiUrl: String
        get() = System.getProperty("animethemes.url", "https://api.animethemes.moe")

    /**
     * AnimeThemes API üzerinden OP/ED temalarını getirir.
     */
    suspend fun getAnimeThemes(anilistId: String?, title: String): List<AnimeTheme> = withContext(Dispatchers.IO) {
        // 1. AniList ID ile filtreleme dene
        if (!anilistId.isNullOrBlank() && anilistId != "0" && !anilistId.startsWith("mal_")) {
            try {
                val url = "$apiUrl/anime?filter[has]=resources&filter[site]=AniList&filter[external_id]=$anilistId&include=animethemes.animethemeentries.videos,animethemes.song.artists"
                val results = fetchThemesFromUrl(url)
                if (results.isNotEmpty()) {
                    // A non-empty result ends the lookup. An empty one, or any exception other
                    // than cancellation, falls through to the title search.
                    return@withContext results
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                // Ignore and fallback
            }
        }

        // 2. İsim ile arama yap (Eğer ID ile bulunamadıysa veya ID yoksa)
        try {
            // Season, part and cour numbers are removed without regard to case, so "Attack on
            // Titan Season 3 Part 2" becomes "Attack on Titan". If fewer than three characters
            // remain, the original title is searched.
            val cleanTitle = title.replace(Regex("(?i)(season|part|cour)\\s*\\d+"), "").trim()
            val encodedTitle = URLEncoder.encode(if (cleanTitle.length > 2) cleanTitle else title, "UTF-8")
            val urlSearch = "$apiUrl/anime?q=$encodedTitle&include=animethemes.animethemeentries.videos,animethemes.song.artists"
            val results = fetchThemesFromUrl(urlSearch)
            if (results.isNotEmpty()) {
                return@withContext results
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ignore
        }

        // Reached only when neither lookup produced themes, so the result is empty.
        emptyList()
    }

    /**
     * The call is synchronous, so it depends on the caller's IO dispatcher. A failed status, a
     * missing body or a missing anime array gives an empty list, and JSON errors reach the
     * caller's catch.
     */
    private fun fetchThemesFromUrl(url: String): List<AnimeTheme> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ZenithAnime/1.3.0 (Android; pair-programming; client)")
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val responseData = response.body?.string() ?: return emptyList()
            val json = JSONObject(responseData)
            val animeArray = json.optJSONArray("anime") ?: return emptyList()
            
            if (animeArray.length() > 0) {
                // Only the first anime is used, so a title search takes the top hit.
                val anime = animeArray.getJSONObject(0)
                val themesArray = anime.optJSONArray("animethemes") ?: return emptyList()
                val list = mutableListOf<AnimeTheme>()

                for (i in 0 until themesArray.length()) {
                    val themeObj = themesArray.getJSONObject(i)
                    // Missing fields get defaults: the id becomes the 1-based position, the type
                    // becomes OP and the sequence becomes 1. A blank song title becomes a label
                    // such as "OP 1".
                    val id = themeObj.optInt("id", i + 1)
                    val type = themeObj.optString("type", "OP")
                    val sequence = themeObj.optInt("sequence", 1)

                    val songObj = themeObj.optJSONObject("song")
                    val songTitle = songObj?.optString("title", "")?.takeIf { it.isNotBlank() } ?: "$type $sequence"
                    
                    var artist = ""
                    val artistsArray = songObj?.optJSONArray("artists")
                    if (artistsArray != null && artistsArray.length() > 0) {
                        artist = artistsArray.getJSONObject(0).optString("name", "")
                    }

                    val entries = themeObj.optJSONArray("animethemeentries")
                    var fileUrl = ""
                    var quality = "1080p"
                    var episodes = ""

                        // Episodes and the link come from the first entry and its first video. A
                        // missing resolution reads as "1080p", and a resolution of 720 gives
                        // "720p".
                        if (entries != null && entries.length() > 0) {
                            val firstEntry = entries.getJSONObject(0)
                            episodes = firstEntry.optString("episodes", "")
                            val videos = firstEntry.optJSONArray("videos")
                            if (videos != null && videos.length() > 0) {
                                val video = videos.getJSONObject(0)
                                fileUrl = video.optString("link", "")
                                val res = video.optInt("resolution", 1080)
                                quality = "${res}p"
                            }
                        }

                        // Yalnızca video linki olan temaları modelimize map et.
                        if (fileUrl.isNotBlank()) {
                            list.add(
                                AnimeTheme(
                                    id = id,
                                    type = type,
                                    sequence = sequence,
                                    songTitle = songTitle,
                                    artist = artist,
                                    episodes = episodes,
                                    videoUrl = fileUrl,
                                    resolution = quality
                                )
                            )
                        }
                }
                return list
            }
        }
        // Reached when the anime array is empty.
        return emptyList()
    }
}
