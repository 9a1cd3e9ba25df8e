/*
 * Resolves one episode to playable streams through a remote GraphQL API, using three POSTs in a
 * fixed order. A title search yields a show id, an episode query turns the episode number into the
 * episode string the API expects, and a streams query returns the raw source payload. resolve
 * drives these steps on Dispatchers.IO and turns each point of failure into an Output carrying an
 * error message and, once known, the available languages. parsePayload, linksOf and linkFrom
 * flatten the payload into RawLink records. Each link then passes through decodeIfNeeded, and only
 * absolute links flagged or shaped as HLS or MP4 become StreamSource entries. One OkHttpClient and
 * one fixed header set serve every call, and no per-request state is kept between resolves.
 */
package com.example.data.resolver

import android.util.Log
import com.example.data.model.Anime
import com.example.data.model.Episode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Resolves an episode's stream by querying the AllAnime GraphQL API.
 *
 * The flow:
 *  1. search the catalogue for the show using its title variations,
 *  2. resolve the exact episode identifier (`episodeString`),
 *  3. fetch every mirror's (possibly obfuscated) source link,
 *  4. de-obfuscate the links and keep only directly playable streams
 *     (HLS playlists and progressive MP4); links that need a per-host extractor
 *     are skipped.
 */
class AllAnimeResolver : AnimeStreamResolver {

    /**
     * id is also written as providerName on every StreamSource this resolver returns.
     */
    override val id = "allanime"
    override val displayName = "AllAnime"
    override val isRemote = true

    /**
     * Shared by all POSTs. A slow API fails after about 8 s to connect or 12 s per read, and post
     * turns that into a null result.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** The API host; the system property allanime.api.url points it elsewhere (scheme included). */
    private val apiUrl = System.getProperty("allanime.api.url", "https://api.allanime.day")
    private val siteUrl = "https://allmanga.to"
    /**
     * Sent as the search limit, so exact title matches are only looked for within this many
     * results per query.
     */
    private val pageSize = 26

    /** Headers attached to every returned stream. */
    private val streamHeaders: Map<String, String> = mapOf(
        "Accept" to "*/*",
        "Referer" to "$apiUrl/",
        "Origin" to siteUrl
    )

    // ---------------------------------------------------------------- main flow

    override suspend fun resolve(anime: Anime, episode: Episode, language: String): AnimeStreamResolver.Output =
        withContext(Dispatchers.IO) {
            // Any value other than "dub", ignoring case, is treated as sub. For example, "DUB"
            // gives "dub", while "en" or "" gives "sub".
            val translation = if (language.equals("dub", ignoreCase = true)) "dub" else "sub"
            // Every step below sits inside this try, so an unexpected exception still yields an
            // Output instead of escaping the coroutine.
            try {
                // 1) Find the show. Prefer the requested translation; if the catalogue
                //    does not carry it, fall back to the sub entry.
                val showId = findShowId(anime, translation)
                    ?: findShowId(anime, "sub")
                    ?: return@withContext fail("not found in the AllAnime catalogue")

                // 2) Resolve the episode identifier from the available list. We
                //    distinguish "the episode is not listed" from "the episode is
                //    listed but has no English Dub" so the user can be told why.
                val lookup = findEpisodeString(showId, episode.number, translation)
                // A null here has two causes, which lookup.dubUnavailable tells apart. Both exits
                // below keep the languages that were found, so the caller can offer the other
                // track.
                val episodeString = lookup.episodeString
                if (episodeString == null) {
                    // dubUnavailable is true only when dub was requested and the episode is
                    // present in the sub list but not in the dub list.
                    return@withContext if (lookup.dubUnavailable) {
                        AnimeStreamResolver.Output(
                            emptyList(),
                            error = "English Dub is not available for Episode ${episode.number} on AllAnime (Sub is available)",
                            availableAudioLanguages = lookup.availableLanguages, dubUnavailable = true
                        )
                    } else {
                        AnimeStreamResolver.Output(
                            emptyList(),
                            error = "episode ${episode.number} is not listed",
                            availableAudioLanguages = lookup.availableLanguages
                        )
                    }
                }

                // 3) Pull every mirror's link, de-obfuscate, keep directly playable.
                val rawLinks = fetchSourceLinks(showId, episodeString, translation)
                // Empty means the streams call failed, returned no sourceUrls, or returned a
                // payload in none of the shapes parsePayload accepts.
                if (rawLinks.isEmpty()) {
                    return@withContext AnimeStreamResolver.Output(
                        emptyList(),
                        error = "no servers returned for episode ${episode.number}",
                        availableAudioLanguages = lookup.availableLanguages
                    )
                }

                val sources = mutableListOf<StreamSource>()
                val subtitles = mutableListOf<SubtitleTrack>()
                val skippedHosts = mutableListOf<String>()

                // Each raw link is decoded, then either kept as a StreamSource or recorded by host
                // name in skippedHosts to build the error message.
                for (raw in rawLinks) {
                    val url = decodeIfNeeded(raw.url)
                    // Because of this prefix test, both http and https links pass, while relative
                    // paths and bare host strings are skipped.
                    if (!url.startsWith("http")) {
                        // Bare host + path needing a per-host extractor — not directly
                        // playable, so it is ignored here.
                        skippedHosts += raw.name
                        continue
                    }
                    // A payload flag or a URL substring is enough. A link with hls=false whose URL
                    // contains ".m3u8" is still treated as HLS, and a URL containing both ".m3u8"
                    // and ".mp4" is flagged as both.
                    val isHls = raw.isHls || url.contains(".m3u8")
                    val isProgressive = raw.isProgressive || url.contains(".mp4")
                    if (!isHls && !isProgressive) {
                        skippedHosts += raw.name
                        continue
                    }
                    // Subtitles are gathered only from links that were kept, so tracks attached to
                    // skipped hosts are dropped.
                    subtitles += raw.subtitles
                    sources += StreamSource(
                        url = url,
                        qualityLabel = raw.resolution.ifBlank { "Auto" },
                        isHls = isHls,
                        audioLanguage = translation,
                        serverId = id,
                        serverName = raw.name,
                        headers = streamHeaders,
                        subtitles = raw.subtitles,
                        isProgressive = isProgressive
                    )
                }

                if (sources.isEmpty()) {
                    // The message names at most three distinct hosts. For skippedHosts of [A, B,
                    // A, C, D] it reads "A, B, C". If no host was skipped, hosts stays blank and
                    // the generic message is used.
                    val hosts = skippedHosts.distinct().take(3).joinToString(", ")
                    return@withContext AnimeStreamResolver.Output(
                        emptyList(),
                        error = if (hosts.isBlank()) "no playable source returned"
                        else "server needs per-host extraction ($hosts)",
                        availableAudioLanguages = lookup.availableLanguages
                    )
                } else {
                    Log.i(TAG, "ep ${episode.number} -> ${sources.size} source(s) via AllAnime")
                    // Duplicate sources with the same key and subtitles with the same URL are
                    // collapsed, and the first occurrence in payload order wins.
                    return@withContext AnimeStreamResolver.Output(
                        sources = sources.distinctBy { it.key },
                        subtitles = subtitles.distinctBy { it.url },
                        availableAudioLanguages = lookup.availableLanguages
                    )
                }
            } catch (t: Throwable) {
                // Only the exception's class name and message are logged, and only the class name
                // reaches the caller as the error.
                Log.w(TAG, "allanime failed: ${t.javaClass.simpleName}: ${t.message}")
                return@withContext fail(t.javaClass.simpleName)
            }
        }

    /**
     * Outputs built here carry no availableLanguages, unlike the returns after the episode lookup.
     */
    private fun fail(reason: String) = AnimeStreamResolver.Output(emptyList(), error = reason)

    // ------------------------------------------------------------- GraphQL calls

    /** POST a GraphQL document to the AllAnime API; returns the parsed JSON or null. */
    private fun post(body: JSONObject): JSONObject? {
        // The Accept, Origin and Referer values match streamHeaders, so the API calls and stream
        // playback send the same headers.
        val request = Request.Builder()
            .url("$apiUrl/api")
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("Accept", "*/*")
            .header("Origin", siteUrl)
            .header("Referer", "$apiUrl/")
            .build()
        return try {
            // use closes the response on every path. A non-2xx status or an empty body gives null,
            // and malformed JSON throws inside the try, which also gives null.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string()
                if (response.isSuccessful && !raw.isNullOrBlank()) JSONObject(raw) else null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "allanime request failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * Searches the catalogue for the show using all known title variations and returns
     * the `_id` of the first result whose name matches one of the wanted titles exactly.
     * Without such a match, the first result of the first successful search is returned.
     */
    private fun findShowId(anime: Anime, translation: String): String? {
        // Queries are the searchable titles with blanks and duplicates removed. The native title
        // is not sent as a query but is used for matching below.
        val queries = listOf(anime.title, anime.englishTitle, anime.romajiTitle)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        // Lower-cased, trimmed titles (display title plus English/Romaji/native) that a
        // search result's names are compared against. Candidates are matched EXACTLY,
        // never by fuzzy similarity.
        val wantedTitles = listOf(anime.title, anime.englishTitle, anime.romajiTitle, anime.nativeTitle)
            .map { it.lowercase().trim() }
            .filter { it.isNotEmpty() }

        // Holds the first result's id from the first search that returned at least one result with
        // a non-blank id. It is used only when no query produces an exact match.
        var firstFallback: String? = null
        for (query in queries) {
            val variables = JSONObject().apply {
                put("search", JSONObject().apply {
                    put("allowAdult", true)
                    put("allowUnknown", true)
                    put("query", query)
                })
                put("limit", pageSize)
                put("page", 1)
                put("translationType", translation)
            }
            val body = JSONObject().apply {
                put("variables", variables)
                put("query", AllAnimeQueries.SEARCH)
            }
            // A failed request or a response without data simply moves on to the next title
            // variation.
            val data = post(body)?.optJSONObject("data") ?: continue
            val edges = data.optJSONObject("shows")?.optJSONArray("edges") ?: continue

            for (i in 0 until edges.length()) {
                val show = edges.optJSONObject(i) ?: continue
                // Missing fields read as "", but wantedTitles never holds an empty string, so an
                // absent name can never cause a match.
                val names = listOf(show.optString("englishName"), show.optString("name"), show.optString("nativeName"))
                    .map { it.lowercase().trim() }
                val id = show.optString("_id").trim()
                // Returns as soon as any wanted title equals any of the three lower-cased names.
                // Later queries are then never sent.
                if (id.isNotEmpty() && wantedTitles.any { it in names }) {
                    return id // exact title match
                }
            }
            // With an empty edges array, optJSONObject(0) is null, so the fallback stays unset and
            // a later query may still fill it.
            if (firstFallback == null) {
                firstFallback = edges.optJSONObject(0)?.optString("_id")?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
        return firstFallback
    }

    /**
     * Looks up the requested episode [number] in the show's available episode list.
     * Matches the exact string ("3") first, then any number whose float form
     * truncates to it ("3.0"). Also reports every translation available and whether
     * the episode exists but lacks the requested [translation].
     */
    private fun findEpisodeString(showId: String, number: Int, translation: String): EpisodeLookup {
        val variables = JSONObject().apply { put("_id", showId) }
        val body = JSONObject().apply {
            put("variables", variables)
            put("query", AllAnimeQueries.EPISODES)
        }
        // If any level of the nested response is missing, the lookup reports no episode, no
        // languages and no dub gap.
        val detail = post(body)?.optJSONObject("data")
            ?.optJSONObject("show")
            ?.optJSONObject("availableEpisodesDetail")
            ?: return EpisodeLookup(null, emptySet(), dubUnavailable = false)
        return matchEpisodeInDetail(detail, number, translation)
    }

    /**
     * Carries the matched episode string (or null), every translation in which the episode number
     * was found, and the dub-gap flag used by resolve.
     */
    private data class EpisodeLookup(
        val episodeString: String?,
        val availableLanguages: Set<String>,
        val dubUnavailable: Boolean
    )

    /**
     * Parses AllAnime's `availableEpisodesDetail` object (with `sub` / `dub` arrays of
     * episode-number strings) and returns the matched episode string together with
     * whether the dub is missing while the sub is present.
     */
    internal fun parseAvailableEpisodeDetail(detail: JSONObject, number: Int, translation: String): Pair<String?, Boolean> {
        /**
         * Runs the same matching as resolve but exposes only the string and the dub flag, so the
         * parsing can be exercised without a network call.
         */
        val lookup = matchEpisodeInDetail(detail, number, translation)
        return lookup.episodeString to lookup.dubUnavailable
    }

    private fun matchEpisodeInDetail(detail: JSONObject, number: Int, translation: String): EpisodeLookup {
        val exact = number.toString()
        // Scans the array twice so that an exact string always wins over a looser float match,
        // whatever its position.
        fun findIn(arr: org.json.JSONArray?): String? {
            if (arr == null) return null
            // Exact string first ("3").
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s == exact) return s
            }
            // Then a float form truncating to the number ("3.0").
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                // The float value is truncated, not rounded. For number 3, the array ["2","3.5"]
                // returns "3.5", and ["3.5","3"] returns "3" from the first pass. Entries that are
                // not numbers are skipped.
                if (s.toFloatOrNull()?.toInt() == number) return s
            }
            return null
        }

        val foundSub = findIn(detail.optJSONArray("sub"))
        val foundDub = findIn(detail.optJSONArray("dub"))
        // Both arrays are searched whatever the requested translation, so the set lists every
        // track that carries this episode.
        val available = buildSet {
            if (foundSub != null) add("sub")
            if (foundDub != null) add("dub")
        }
        val chosen = if (translation == "dub") foundDub else foundSub
        val dubUnavailable = translation == "dub" && foundDub == null && foundSub != null
        return EpisodeLookup(chosen, available, dubUnavailable)
    }

    /** Fetches and flattens every mirror's source payload for one episode. */
    private fun fetchSourceLinks(showId: String, episodeString: String, translation: String): List<RawLink> {
        val variables = JSONObject().apply {
            put("showId", showId)
            put("translationType", translation)
            put("episodeString", episodeString)
        }
        val body = JSONObject().apply {
            put("variables", variables)
            put("query", AllAnimeQueries.STREAMS)
        }
        val data = post(body)?.optJSONObject("data") ?: return emptyList()
        // opt keeps whatever JSON type the field has, because parsePayload decides how to read it.
        val sourceUrls = data.optJSONObject("episode")?.opt("sourceUrls") ?: return emptyList()
        return parsePayload(sourceUrls)
    }

    /**
     * AllAnime returns `sourceUrls` as one of three shapes:
     *  • a JSON array of link objects,
     *  • a single JSON object, or
     *  • a **string** holding either of those, or a single bare link.
     * Handle all of them and flatten to a uniform list.
     */
    private fun parsePayload(payload: Any): List<RawLink> {
        // A string payload is trimmed and then parsed by its first character. An array or object
        // payload skips this branch.
        val text: String? = when (payload) {
            is String -> payload.trim()
            else -> null
        }
        if (text != null) {
            if (text.isEmpty()) return emptyList()
            return try {
                // Text starting with neither bracket is taken as one bare link, with the default
                // host name and no resolution, flags or subtitles.
                when {
                    text.startsWith("[") -> parseArray(JSONArray(text))
                    text.startsWith("{") -> linksOf(JSONObject(text))
                    else -> listOf(RawLink(text, "AllAnime", "", false, false, emptyList()))
                }
            } catch (_: Throwable) {
                // Malformed JSON inside the string is treated like an empty payload rather than
                // failing the whole resolve.
                emptyList()
            }
        }
        return when (payload) {
            is JSONArray -> parseArray(payload)
            is JSONObject -> linksOf(payload)
            else -> emptyList()
        }
    }

    private fun parseArray(array: JSONArray): List<RawLink> {
        val out = mutableListOf<RawLink>()
        for (i in 0 until array.length()) {
            // Array entries that are not objects are skipped without being reported.
            val obj = array.optJSONObject(i) ?: continue
            out += linksOf(obj)
        }
        return out
    }

    /** Extracts the link(s) from one `sourceUrls` entry. */
    private fun linksOf(obj: JSONObject): List<RawLink> {
        // An object holding a "links" array is treated as a container. Its own link fields are
        // then ignored, and each child is read recursively, so nesting at any depth is flattened.
        val nested = obj.optJSONArray("links")
        if (nested != null) {
            val out = mutableListOf<RawLink>()
            for (i in 0 until nested.length()) {
                nested.optJSONObject(i)?.let { out += linksOf(it) }
            }
            return out
        }
        return listOfNotNull(linkFrom(obj))
    }

    private fun linkFrom(obj: JSONObject): RawLink? {
        // "link" is preferred over "sourceUrl". An entry with neither field yields no RawLink.
        val link = obj.optString("link").trim().takeIf { it.isNotEmpty() }
            ?: obj.optString("sourceUrl").trim().takeIf { it.isNotEmpty() }
            ?: return null
        // The type is lower-cased once, so the substring tests below match "HLS", "Mp4" or "RAW"
        // alike.
        val type = obj.optString("type").lowercase()
        // The host name falls back from sourceName to resolutionStr and then to "AllAnime", so it
        // is never blank.
        return RawLink(
            url = link,
            name = obj.optString("sourceName").trim().takeIf { it.isNotEmpty() }
                ?: obj.optString("resolutionStr").trim().takeIf { it.isNotEmpty() }
                ?: "AllAnime",
            resolution = obj.optString("resolutionStr").trim(),
            isHls = obj.optBoolean("hls", false) || type.contains("hls"),
            isProgressive = obj.optBoolean("mp4", false) || type.contains("mp4") || type.contains("raw"),
            subtitles = parseSubtitles(obj.optJSONArray("subtitles"))
        )
    }

    private fun parseSubtitles(array: JSONArray?): List<SubtitleTrack> {
        if (array == null) return emptyList()
        val out = mutableListOf<SubtitleTrack>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val src = o.optString("src").trim()
            // Only tracks whose src is an http or https URL are kept. Relative or empty sources
            // are dropped.
            if (!src.startsWith("http")) continue
            // A missing language becomes "und", and a missing label falls back to that language,
            // so both are always non-empty.
            val lang = o.optString("lang").trim().ifEmpty { "und" }
            out += SubtitleTrack(src, label = o.optString("label").trim().ifEmpty { lang }, language = lang)
        }
        return out
    }

    // --------------------------------------------------------- link de-obfuscation

    /**
     * AllAnime obfuscates links by prefixing them with `-` and writing each byte as
     * hex, XOR-ed with 0x38. Clock paths (relative or absolute) are rewritten to the
     * `clock.json` endpoint, everything else passes through unchanged.
     */
    internal fun decodeIfNeeded(value: String): String {
        // Plain values pass through the decoding unchanged and go straight to the clock rewrite
        // below.
        var s = value.trim()
        if (s.startsWith("-")) {
            // Only the text after the last dash is decoded, so any extra leading dashes are
            // ignored.
            val hex = s.substringAfterLast('-')
            // Odd-length or empty hex is not decoded, and the value keeps its leading dash. Such a
            // value then fails the http test in resolve and is skipped.
            if (hex.isNotEmpty() && hex.length % 2 == 0) {
                val bytes = ByteArray(hex.length / 2)
                var ok = true
                for (i in 0 until hex.length step 2) {
                    val n = hex.substring(i, i + 2).toIntOrNull(16)
                    if (n == null) { ok = false; break }
                    // Each two-character pair is parsed as base 16 and then combined with the key
                    // described above.
                    bytes[i / 2] = (n xor 0x38).toByte()
                }
                // Any pair that is not valid hex, such as "zz", leaves the value exactly as it
                // came in, with no partial decode.
                if (ok) s = String(bytes, Charsets.UTF_8)
            }
        }
        // Rewrite clock paths onto the clock.json endpoint.
        return when {
            // The relative and absolute forms become the same absolute clock.json URL, and the id
            // query value is kept verbatim.
            s.startsWith("/apivtwo/clock?id=") ->
                "$apiUrl/apivtwo/clock.json?id=" + s.removePrefix("/apivtwo/clock?id=")
            s.startsWith("$apiUrl/apivtwo/clock?id=") ->
                "$apiUrl/apivtwo/clock.json?id=" +
                    s.removePrefix("$apiUrl/apivtwo/clock?id=")
            else -> s
        }
    }

    /**
     * One flattened source entry, holding the URL as received (before decoding), its host name and
     * resolution, the type flags, and its subtitle tracks.
     */
    private data class RawLink(
        val url: String,
        val name: String,
        val resolution: String,
        val isHls: Boolean,
        val isProgressive: Boolean,
        val subtitles: List<SubtitleTrack>
    )

    private companion object {
        /**
         * Log tag shared by the request, failure and success messages in this resolver.
         */
        const val TAG = "ZenithResolver"
    }
}
