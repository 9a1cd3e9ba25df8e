/*
 * Finds a playable stream for one anime episode by scraping a streaming site. It tries each host
 * in turn, then each ranked search hit on that host, then up to four servers for the episode.
 * resolve runs the host loop, tryHost the candidate loop, and tryCandidate the title-page,
 * episode-list, server-list and embed-URL requests. Each level returns an Output whose empty
 * sources carry an error note upward. Search hits are scored against the known titles and year,
 * and the episode list's MAL id rejects a mismatched show. All requests share one OkHttpClient,
 * which is also handed to the embed extractors, and run on the IO dispatcher.
 */
package com.example.data.resolver

import android.util.Log
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.resolver.AnimeStreamResolver.Output
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Anikoto (anikototv.to and its mirror hianimes.re) resolver.
 *
 * The chain:
 *
 *   1. Search `/ajax/anime/search?keyword=` (HTML-in-JSON) -> candidate titles,
 *      each with its jp name and year shown in the ranker.
 *   2. Title page -> the anime id.
 *   3. `/ajax/episode/list/<animeId>` -> episode token per episode number. The
 *      MAL id we know is checked against `data-mal` to make sure it's the SAME
 *      SHOW (not just a similarly-named one).
 *   4. `/ajax/server/list?servers=<token>` -> sub/dub servers, each with a
 *      data-link-id.
 *   5. `/ajax/server?get=<linkId>` -> the embed URL (MegaPlay, MegaCloud,
 *      StreamTape, or a direct HLS/MP4 URL).
 *   6. Extract the HLS with the shared MegaPlay/MegaCloud/StreamTape
 *      extractors.
 */
class AnikotoResolver : AnimeStreamResolver {

    /**
     * Passed to the embed extractors and set as provider on direct sources, so the streams this
     * resolver returns carry it.
     */
    override val id = "mega"
    override val displayName = "Mega"
    override val isRemote = true

    /**
     * One client for every call, also handed to the three extractors. Redirects are followed so
     * that moved title or embed URLs still load.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val megaPlay = MegaPlayExtractor(client)
    private val megaCloud = MegaCloudExtractor(client)
    /**
     * This extractor gets the provider id once at construction, while the other two receive it on
     * every extract call.
     */
    private val streamTape = StreamTapeExtractor(client, id)

    /**
     * Hosts in preference order; the second one is the fallback mirror. The system properties
     * anikoto.url and anikoto.mirror.url point them elsewhere.
     */
    private val hosts = listOf(
        System.getProperty("anikoto.url", "https://anikototv.to"),
        System.getProperty("anikoto.mirror.url", "https://hianimes.re")
    )

    /**
     * Hosts are tried in list order, and the first Output with any sources is returned unchanged.
     * Audio languages and the dub flag gathered across hosts are only used to build the failure
     * Output.
     */
    override suspend fun resolve(anime: Anime, episode: Episode, language: String): Output =
        withContext(Dispatchers.IO) {
            Log.i(TAG, "anikoto: resolving '${anime.title}' ep ${episode.number} lang=$language mal=${anime.malId}")
            val notes = ArrayList<String>()
            var sawDubUnavailable = false
            // Insertion-ordered set, so languages keep first-seen order and a language reported by
            // both hosts appears once.
            val languages = linkedSetOf<String>()
            for (host in hosts) {
                // A throw from one host is logged and noted by its exception class name, then the
                // loop moves on to the next host.
                val result = try {
                    tryHost(host, anime, episode, language)
                } catch (t: Throwable) {
                    Log.w(TAG, "host $host failed: ${t.javaClass.simpleName}: ${t.message}")
                    // Notes drop the scheme, so the final error reads like "host:
                    // SocketTimeoutException".
                    notes += "${host.removePrefix("https://")}: ${t.javaClass.simpleName}"
                    continue
                }
                languages += result.availableAudioLanguages
                if (result.dubUnavailable) sawDubUnavailable = true
                if (result.sources.isNotEmpty()) {
                    Log.i(TAG, "anikoto: SUCCESS via $host -> ${result.sources.size} source(s)")
                    return@withContext result
                }
                Log.i(TAG, "anikoto: $host failed: ${result.error}")
                // A failed Output without its own error is noted as "no stream".
                notes += "${host.removePrefix("https://")}: ${result.error ?: "no stream"}"
            }
            // No host produced a stream: report up to two distinct reasons.
            Output(emptyList(), error = notes.distinct().take(2).joinToString("; ").ifBlank { "No host reachable" }, availableAudioLanguages = languages, dubUnavailable = sawDubUnavailable)
        }


    /** Resolve the episode against a single anikoto host. */
    private fun tryHost(host: String, anime: Anime, episode: Episode, language: String): Output {
        // Referer is the host root with a trailing slash. The same map is reused for the search,
        // episode-list, server-list and server calls on this host.
        val ajaxHeaders = ajaxHeaders("$host/")
        val candidates = searchCandidates(host, anime, ajaxHeaders)
        // With no search hits at all, no title page is loaded for this host.
        if (candidates.isEmpty()) return fail("title not found on site")

        var lastError: String? = null
        val sawLangs = linkedSetOf<String>()
        var sawDubUnavail = false
        // Only the best MAX_CANDIDATES (3) hits are opened, because each one costs a title page
        // plus several AJAX calls.
        for (candidate in candidates.take(MAX_CANDIDATES)) {
            try {
                val result = tryCandidate(host, "$host/", ajaxHeaders, candidate, anime, episode, language)
                // Languages and the dub flag are merged from every candidate tried, so a later
                // miss cannot erase what an earlier candidate reported.
                if (result != null) {
                    sawLangs += result.availableAudioLanguages
                    if (result.dubUnavailable) sawDubUnavail = true
                }
                if (result != null && result.sources.isNotEmpty()) return result
                // Keep the most specific note we learned instead of overwriting
                // it with a generic miss.
                lastError = result?.error ?: "episode ${episode.number} missing"
            } catch (t: Throwable) {
                // An exception ends only this candidate. Its class name becomes the note if no
                // later candidate succeeds.
                Log.w(TAG, "candidate ${candidate.path} failed: ${t.javaClass.simpleName}")
                lastError = t.javaClass.simpleName
            }
        }
        // Reached only after every tried candidate failed. The error is the note left by the last
        // one.
        return Output(emptyList(), error = lastError ?: "no playable stream",
            availableAudioLanguages = sawLangs, dubUnavailable = sawDubUnavail)
    }

    /** Resolve the page + server list for one candidate. */
    private fun tryCandidate(
        host: String,
        referer: String,
        ajaxHeaders: Map<String, String>,
        candidate: Candidate,
        anime: Anime,
        episode: Episode,
        language: String
    ): Output? {
        Log.i(TAG, "anikoto: trying ${candidate.path} (${candidate.name}, score ${candidate.score})")

        // candidate.path always starts with '/', so it is appended straight to the host. A hit
        // found on one host is therefore loaded from the current host.
        val page = Http.get(client, host + candidate.path, mapOf("Referer" to referer))
            ?: return fail("title page did not load")
        // data-anime-id is preferred. Otherwise the first numeric data-id anywhere on the page is
        // used, so for this fallback the order of elements on the page matters.
        val animeId = ANIME_ID.find(page)?.groupValues?.getOrNull(1)
            ?: DATA_ID.find(page)?.groupValues?.getOrNull(1)
            ?: return fail("anime id missing")

        // The endpoint wraps HTML in JSON, so the body is unescaped before any regex runs on it.
        val epHtml = Http.get(client, "$host/ajax/episode/list/$animeId", ajaxHeaders)
            ?.let { Http.unescapeJson(it) }
            ?: return fail("episode list unreachable")

        // Check the show's own MAL id against the one we already know and skip
        // mismatches before we'd serve a wrong episode.
        if (anime.malId.isNotBlank() && anime.malId != "0") {
            // The check runs only when a real MAL id is known (not blank, not "0"). A list without
            // data-mal passes, so only a positive mismatch rejects the candidate.
            val siteMal = SHOW_MAL_ID.find(epHtml)?.groupValues?.getOrNull(1)
            if (siteMal != null && siteMal != anime.malId) {
                Log.i(TAG, "${candidate.path} is MAL $siteMal, wanted ${anime.malId} - skipping")
                // fail carries no language info, so tryHost keeps just this note and moves on to
                // the next candidate.
                return fail("wrong show (MAL $siteMal)")
            }
        }

        // The token is whatever findEpisodeToken pulled from the matching anchor: data-ids first,
        // else the ep= value.
        val token = findEpisodeToken(epHtml, episode.number)
            ?: return fail("episode ${episode.number} missing")

        // The requested language goes down to parseServersFromHtml, which does the sub/dub
        // filtering.
        val discovery = findServers(host, token, language, ajaxHeaders)
        if (discovery.servers.isEmpty()) {
            // dubUnavailable is only set when the list had servers but none marked dub, so a
            // non-dub server does exist here.
            return if (discovery.dubUnavailable) {
                Output(
                    emptyList(),
                    error = "English Dub is not available for Episode ${episode.number} on this server (Sub is available)",
                    availableAudioLanguages = discovery.availableLanguages,
                    dubUnavailable = true
                )
            } else {
                // Covers a failed server-list request as well as HTML with no usable items. In
                // both cases availableLanguages is empty.
                Output(emptyList(), error = "no servers offered", availableAudioLanguages = discovery.availableLanguages)
            }
        }
        val servers = discovery.servers
        Log.i(TAG, "$host ${candidate.path} ep ${episode.number} -> ${servers.size} server(s): ${servers.joinToString { it.name }}")

        var lastError: String? = null
        // At most four servers are tried, in the order the site lists them.
        for (server in servers.take(4)) {
            // A server whose lookup gives no http URL is skipped without recording an error.
            val embedUrl = resolveServerUrl(host, server.linkId, ajaxHeaders) ?: continue
            // Routing goes by substrings of the embed URL, checked top to bottom, so a URL
            // matching several patterns goes to the first matching branch.
            val out = when {
                isMegaPlay(embedUrl) -> megaPlay.extract(embedUrl, referer, id, server.name, language)
                // This result is rewrapped with only its sources, subtitles and error. Any other
                // URL is treated as a direct file when it contains .m3u8 or .mp4, and otherwise
                // gives "unsupported server".
                isMegaCloud(embedUrl) -> megaCloud.extract(embedUrl, id, server.name, language).let {
                    Output(it.sources, it.subtitles, it.error)
                }
                isStreamTape(embedUrl) -> streamTape.extract(embedUrl, server.name, language)
                else -> directSource(embedUrl, server, language, ajaxHeaders)?.let { Output(listOf(it)) }
                    ?: Output(emptyList(), error = "unsupported server")
            }
            if (out.sources.isNotEmpty()) {
                // Duplicate sources (by key) and subtitles (by URL) are dropped. Languages come
                // from the server-list discovery, and dubUnavailable is false because a stream was
                // found.
                return Output(
                    out.sources.distinctBy { it.key },
                    out.subtitles.distinctBy { it.url },
                    availableAudioLanguages = discovery.availableLanguages,
                    dubUnavailable = false
                )
            }
            // Only the last server's reason survives if all of them fail.
            lastError = out.error ?: "no playable stream"
        }
        return Output(emptyList(), error = lastError ?: "no playable stream", availableAudioLanguages = discovery.availableLanguages)
    }

    // ---- Title search + MAL-aware ranking ----

    private data class Candidate(val path: String, val name: String, val score: Int) {
        /**
         * Used in log lines as "Name (score)".
         */
        override fun toString() = "$name ($score)"
    }

    /**
     * Search by every title we have and score each hit against the query. An
     * exact title match is given a decisive boost.
     */
    private fun searchCandidates(host: String, anime: Anime, ajaxHeaders: Map<String, String>): List<Candidate> {
        // Empty title forms are dropped and repeats collapsed, so identical main and English
        // titles are searched once. List order is search priority, because the loop can stop
        // early.
        val queries = listOf(anime.title, anime.englishTitle, anime.romajiTitle, anime.nativeTitle)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        // Keyed by path, so a show returned by several queries appears once with its best score.
        val byPath = LinkedHashMap<String, Candidate>()
        for (query in queries) {
            // Uses fetch rather than Http.get, so each failed query is logged and skipped without
            // aborting the search.
            val json = fetch("$host/ajax/anime/search?keyword=${urlEncode(query)}", ajaxHeaders)
                ?.let { Http.unescapeJson(it) }
            if (json == null) {
                Log.w(TAG, "anikoto: search request failed for '$query'")
                continue
            }
            // Each match is one result anchor: group 1 is its href and group 2 its inner HTML.
            for (hit in ITEM_BLOCK.findAll(json)) {
                // An href that is neither absolute nor starting with '/' drops the hit.
                val path = pathOf(hit.groupValues[1]) ?: continue
                val block = hit.groupValues[2]
                val nameMatch = NAME.find(block) ?: continue
                // When data-jp is absent, the group is empty and scoreOf skips the blank jp name.
                val jp = decodeEntities(nameMatch.groupValues[1])
                val name = decodeEntities(nameMatch.groupValues[2]).trim()
                // The first four-digit dot span is taken as the year. It is null when missing.
                val year = YEAR.find(block)?.groupValues?.getOrNull(1)?.toIntOrNull()
                val score = scoreOf(anime, query, name, jp, year)
                val prev = byPath[path]
                // The score depends on the query, so a path keeps the highest score any query gave
                // it.
                if (prev == null || prev.score < score) byPath[path] = Candidate(path, name, score)
            }
            // The logged count is cumulative across queries, not per query.
            Log.i(TAG, "anikoto: search '$query' -> ${byPath.size} hit(s)")
            // A confident match was found; skip the remaining title forms.
            if (byPath.values.any { it.score >= EXACT_SCORE }) break
        }

        // sortedByDescending is stable, so hits with equal scores keep the order they were first
        // found in.
        val ranked = byPath.values.sortedByDescending { it.score }
        // With a positive top score the whole ranked list is returned. If every hit scored 0, only
        // the first three are kept. tryHost opens at most MAX_CANDIDATES either way.
        return if (ranked.firstOrNull()?.score ?: 0 > 0) ranked
        else ranked.take(MAX_CANDIDATES)
    }

    /** GET [url] with a browser User-Agent plus the non-blank [headers]; null on any failure. */
    private fun fetch(url: String, headers: Map<String, String>): String? = try {
        // header() replaces any earlier value, so an entry named User-Agent in headers would
        // override this default.
        val builder = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 15; SM-S166V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            )
        for ((key, value) in headers) {
            // Blank values are skipped rather than sent as empty headers.
            if (value.isNotBlank()) builder.header(key, value)
        }
        // use closes the response on every path, including the non-2xx branch.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "anikoto: HTTP ${response.code} for $url")
                null
            } else {
                // A response without a body also yields null.
                response.body?.string()
            }
        }
    } catch (t: Throwable) {
        // Any exception, including a malformed URL, becomes null, and the caller skips that query.
        Log.w(TAG, "anikoto: ${t.javaClass.simpleName} for $url (${t.message})")
        null
    }

    /**
     * Score one search hit: the share of query tokens found in the candidate's
     * name or jp name, a boost for an exact normalized match, and a small bonus
     * for a matching start year, which is never a substitute for the title.
     */
    private fun scoreOf(anime: Anime, query: String, name: String, jp: String, year: Int?): Int {
        // Example: query "The Blue Harbor" against name "Blue Harbor" matches 2 of 3 tokens,
        // giving 333. A name equal to the query gives 500 + 1000 = 1500, plus 25 for a matching
        // year.
        val qTokens = tokensOf(query)
        // A query without Latin letters or digits, such as a native-script title, has no tokens,
        // so every hit it finds scores 0.
        if (qTokens.isEmpty()) return 0
        val qNorm = normalize(query)
        var score = 0
        for (candidate in listOf(name, jp)) {
            if (candidate.isBlank()) continue
            val cTokens = tokensOf(candidate)
            if (cTokens.isEmpty()) continue
            val matched = qTokens.count { it in cTokens }
            if (matched == 0) continue
            // The token share is scaled to 0–500, so a partial title never gets near EXACT_SCORE.
            var s = (500 * matched / qTokens.size.toDouble()).toInt()
            // The boost needs the whole normalized string to match. "Blue Harbor 2nd Season"
            // against "Blue Harbor" stays at 500.
            if (normalize(candidate) == qNorm) s += EXACT_SCORE
            // The better of the display name and the jp name counts, not their sum.
            score = maxOf(score, s)
        }
        // The year bonus applies only after some token matched, so a year alone never ranks a hit.
        if (score == 0) return 0
        if (anime.year > 0 && year == anime.year) score += 25
        return score
    }

    /**
     * Lowercases, splits on anything outside a-z0-9 and drops one-character pieces. "Sword &
     * Shield: Part 2" becomes {sword, shield, part}.
     */
    private fun tokensOf(s: String) = decodeEntities(s).lowercase()
        .split(Regex("[^a-z0-9]+")).filter { it.length >= 2 }.toSet()

    /**
     * Keeps only a-z0-9 after lowercasing. "Sword & Shield!" becomes "swordshield", and non-Latin
     * text becomes empty.
     */
    private fun normalize(s: String): String = decodeEntities(s).lowercase().replace(Regex("[^a-z0-9]"), "")

    /**
     * Decode the handful of HTML entities that appear in search titles
     * ("New&#039;s" -> "New's"), so such titles can still normalize equal to
     * the query.
     */
    private fun decodeEntities(s: String): String = s
        .replace("&#039;", "'")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&quot;", "\"")
        .replace("&#34;", "\"")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
        .replace("&#x27;", "'", ignoreCase = true)

    // ---- Episode list + servers ----

    private fun ajaxHeaders(referer: String) = mapOf(
        "X-Requested-With" to "XMLHttpRequest",
        "Referer" to referer
    )

    /**
     * Scans opening <a> tags in document order and returns the token from the first anchor whose
     * episode number matches.
     */
    private fun findEpisodeToken(epHtml: String, episodeNumber: Int): String? {
        for (block in ANCHOR.findAll(epHtml)) {
            val tag = block.value
            val num = DATA_NUM.find(tag)?.groupValues?.getOrNull(1) ?: continue
            // data-num is parsed as a float and truncated, so "3.0" counts as episode 3. A missing
            // or unparsable value skips the tag.
            if (num.toFloatOrNull()?.toInt() != episodeNumber) continue
            // data-ids wins over the href's ep= value. A matching tag with neither attribute lets
            // the scan continue to later anchors.
            DATA_IDS.find(tag)?.groupValues?.getOrNull(1)?.let { return it }
            HREF_EP.find(tag)?.groupValues?.getOrNull(1)?.let { return it }
        }
        return null
    }

    /**
     * isDub comes from the item's own data-type, or else from the section marker before it.
     */
    private data class Server(val name: String, val linkId: String, val isDub: Boolean)
    /** Parsed server list for a server-list response: the usable servers for the
     * requested language, plus which audio languages the SITE lists for this
     * episode (so the UI can tell the user Dub is missing while Sub exists). */
    private data class ServerDiscovery(
        val servers: List<Server>,
        val availableLanguages: Set<String>,
        val dubUnavailable: Boolean
    )

    /** Pure: extract (name, linkId) pairs and whether a dub was requested but is
     * unavailable, from an already-unescaped server-list HTML fragment. Test seam. */
    internal fun parseServersHtml(html: String, language: String): Pair<List<Pair<String, String>>, Boolean> {
        /**
         * Flattens the discovery to (name, linkId) pairs plus the dub flag and drops the language
         * set.
         */
        val d = parseServersFromHtml(html, language)
        return Pair(d.servers.map { it.name to it.linkId }, d.dubUnavailable)
    }

    /**
     * Walks markers and items in one pass, so every item's language depends on the nearest
     * preceding marker.
     */
    private fun parseServersFromHtml(html: String, language: String): ServerDiscovery {
        val wantDub = language.equals("dub", ignoreCase = true)
        val all = ArrayList<Server>()
        // A data-type section marker sets the language that the following
        // <li> items inherit.
        var sectionIsDub = false
        // Example: `data-type="sub"`, two <li> items, `data-type="dub"`, one <li> item gives two
        // sub servers and one dub server.
        for (m in TYPE_ITEM.findAll(html)) {
            val t = m.groupValues[1]
            if (t.isNotBlank()) {
                // A "raw" marker counts as not dub, so raw servers are treated like sub.
                sectionIsDub = t.equals("dub", ignoreCase = true)
                continue
            }
            val attrs = m.groupValues[2]
            // data-link-id is preferred, with any data-id as fallback. An item without either is
            // skipped.
            val linkId = DATA_LINK.find(attrs)?.groupValues?.getOrNull(1)
                ?: SERVER_DATA_ID.find(attrs)?.groupValues?.getOrNull(1)
                ?: continue
            // An explicit type on the item wins over its inherited section.
            val explicitType = DATA_TYPE_ANY.find(attrs)?.groupValues?.getOrNull(1)
            val dub = if (explicitType != null) explicitType.equals("dub", ignoreCase = true) else sectionIsDub
            // Inner tags are stripped from the label, and an empty label becomes "Server".
            val name = m.groupValues[3].replace(Regex("<[^>]*>"), "").trim().ifBlank { "Server" }
            all += Server(name, linkId, dub)
        }
        // With no items at all, no languages are reported and dub is not flagged.
        if (all.isEmpty()) return ServerDiscovery(emptyList(), emptySet(), dubUnavailable = false)

        // What the SITE says is actually offered for THIS episode, regardless of
        // what we asked for.
        val avail = LinkedHashSet<String>()
        if (all.any { !it.isDub }) avail += "sub"
        if (all.any { it.isDub }) avail += "dub"

        // Duplicate link ids within the wanted language are collapsed.
        val matching = all.filter { it.isDub == wantDub }.distinctBy { it.linkId }
        // Dub was explicitly requested and isn't offered -> flag it (never quietly
        // hand back a sub the caller didn't ask for).
        if (wantDub && matching.isEmpty()) {
            // Sub servers exist here, because the list was non-empty, yet none are returned.
            return ServerDiscovery(emptyList(), avail, dubUnavailable = true)
        }
        // A non-dub request with only dub servers falls back to all of them. A list of two dub
        // items then returns both.
        return ServerDiscovery(matching.ifEmpty { all.distinctBy { it.linkId } }, avail, dubUnavailable = false)
    }

    /**
     * A failed request gives an empty discovery without the dub flag, which tryCandidate reports
     * as "no servers offered".
     */
    private fun findServers(host: String, episodeToken: String, language: String,
                            ajaxHeaders: Map<String, String>): ServerDiscovery {
        val html = Http.get(client, "$host/ajax/server/list?servers=${urlEncode(episodeToken)}", ajaxHeaders)
            ?.let { Http.unescapeJson(it) }
            ?: return ServerDiscovery(emptyList(), emptySet(), dubUnavailable = false)
        return parseServersFromHtml(html, language)
    }

    private fun resolveServerUrl(host: String, linkId: String, ajaxHeaders: Map<String, String>): String? {
        // A failed request returns null, and tryCandidate skips the server.
        val body = Http.get(client, "$host/ajax/server?get=${urlEncode(linkId)}", ajaxHeaders) ?: return null
        val json = Http.unescapeJson(body)
        // The "url" field wins over "link". Only values starting with http are accepted, so
        // relative or empty values give null.
        Http.jsonField(json, "url")?.takeIf { it.startsWith("http") }?.let { return it }
        Http.jsonField(json, "link")?.takeIf { it.startsWith("http") }?.let { return it }
        return null
    }

    // ---- Helpers ----

    private fun isMegaPlay(embedUrl: String): Boolean {
        // Lowercased first, so the match ignores case in both host and path.
        val l = embedUrl.lowercase()
        return l.contains("megaplay") || l.contains("/stream/s-")
    }

    private fun isMegaCloud(embedUrl: String): Boolean {
        // Matched either by host name or by the "/e-1/" path segment.
        val l = embedUrl.lowercase()
        return l.contains("megacloud") || l.contains("/e-1/")
    }

    private fun isStreamTape(embedUrl: String): Boolean =
        embedUrl.lowercase().contains("streamtape")

    /**
     * Returns null unless the URL contains .m3u8 or .mp4. The AJAX headers go along so the player
     * sends the same Referer.
     */
    private fun directSource(embedUrl: String, server: Server, language: String,
                             ajaxHeaders: Map<String, String>): StreamSource? {
        val l = embedUrl.lowercase()
        val hls = l.contains(".m3u8")
        val mp4 = l.contains(".mp4")
        if (!hls && !mp4) return null
        // Quality is "Auto" because the URL carries no variant information.
        return StreamSource(
            url = embedUrl,
            qualityLabel = "Auto",
            isHls = hls,
            audioLanguage = language,
            serverId = id,
            serverName = server.name,
            headers = ajaxHeaders,
            isProgressive = mp4
        )
    }

    /** URL-encode a query value, with spaces as %20. */
    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** The encoded path of an absolute link, or the link itself when it is already a path. */
    private fun pathOf(href: String): String? {
        href.toHttpUrlOrNull()?.let { return it.encodedPath }
        // A relative path is kept as-is, query included. Anything else gives null.
        return href.takeIf { it.startsWith("/") }
    }

    /**
     * Failure Outputs made here carry no languages and leave dubUnavailable unset.
     */
    private fun fail(reason: String) = Output(emptyList(), error = reason)

    private companion object {
        // Log tag for every line this resolver writes.
        const val TAG = "ZenithResolver"
        // Caps the candidates opened per host and the hits kept when every score is 0.
        const val MAX_CANDIDATES = 3

        /** Score at which a candidate is treated as a confident match; searching
         * stops once one appears. */
        const val EXACT_SCORE = 1000

        // ---- Search results ----
        private val ITEM_BLOCK = Regex("<a class=\"item\" href=\"([^\"]+)\"([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
        // The data-jp attribute is optional. When absent, group 1 is empty.
        private val NAME = Regex("<div class=\"name d-title\"(?: data-jp=\"([^\"]*)\")?>([^<]*)</div>", RegexOption.IGNORE_CASE)
        // Exactly four digits inside a dot span.
        private val YEAR = Regex("<span class=\"dot\">(\\d{4})</span>")

        // ---- Episode list ----
        private val DATA_NUM = Regex("data-num=\"([0-9.]+)\"")
        // The token is captured verbatim and encoded later in the server-list URL.
        private val DATA_IDS = Regex("data-ids=\"([^\"]+)\"")
        // Only digits after ep= are taken, from a query starting with ? or &.
        private val HREF_EP = Regex("href=\"[^\"]*[?&]ep=(\\d+)")
        // Matches opening tags only, so attributes are read without the anchor's text.
        private val ANCHOR = Regex("<a\\b[^>]*>", RegexOption.IGNORE_CASE)

        // ---- Servers ----
        /**
         * A server-list HTML block is tokenized as a STREAM: each match is either
         * a `data-type` section marker or one `<li>` item (its attributes and its
         * inner HTML).
         */
        private val TYPE_ITEM = Regex(
            "data-type=\"(sub|dub|raw)\"" +
                "|<li\\b([^>]*)>([\\s\\S]*?)</li>",
            RegexOption.IGNORE_CASE
        )
        // Preferred source of a server's link id.
        private val DATA_LINK = Regex("data-link-id=\"([^\"]+)\"")
        // Accepts any characters, unlike DATA_ID, which only accepts digits.
        private val SERVER_DATA_ID = Regex("data-id=\"([^\"]+)\"")  // server item fallback link id
        // Used only on the title page, after data-anime-id is missing.
        private val DATA_ID = Regex("data-id=\"(\\d+)\"")         // watch page: the anime id
        /** Explicit language of one server item; it overrides the inherited section. */
        private val DATA_TYPE_ANY = Regex("data-type=\"(sub|dub)\"", RegexOption.IGNORE_CASE)

        // ---- Anime id + MAL-id cross-check (on the episode-list payload) ----
        /** MAL id of the show behind the episode list, used to reject a
         * misattributed page outright. */
        private val SHOW_MAL_ID = Regex("data-mal=\"(\\d+)\"")
        /** Internal anime id on the title page. */
        private val ANIME_ID = Regex("data-anime-id=\"(\\d+)\"")
    }
}
