/*
 * Turns an embed player link into playable HLS stream entries. It loads the player page and pulls
 * a numeric file id from it. It then asks the host's sources endpoint for captions and a file URL,
 * derives the stream folder from those URLs, and fetches and checks the master playlist in that
 * folder. Every network step goes through fetch, which returns null on any failure, and each null
 * short-circuits into fail, so the caller always gets an Output carrying either sources or an
 * error reason. Subtitle and audio tracks are attached to every source entry.
 */
package com.example.data.resolver

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Local extractor for the megaplay embed player:
 *
 *  1. The embed page lists a **file id** (`data-id`).
 *  2. `/stream/getSources?id=…` returns a JSON blob containing the subtitle
 *     tracks and the stream `file` URL; it is fetched with XHR-style headers.
 *  3. The multi-quality adaptive ladder is `master.m3u8` in the folder the
 *     track/file URLs live in. It is parsed with [HlsParser] so every
 *     rendition becomes its own picker entry.
 */
class MegaPlayExtractor(private val client: OkHttpClient) {

    private companion object {
        const val TAG = "ZenithResolver"
        const val MASTER_PLAYLIST = "master.m3u8"
    }

    fun extract(
        embedUrl: String,
        referer: String,
        serverId: String,
        serverName: String,
        language: String
    ): AnimeStreamResolver.Output {
        // The origin is rebuilt as https on the embed's host, so any port, path or http scheme of
        // the embed link is dropped, unless the system property megaplay.url names the origin.
        val parsed = embedUrl.toHttpUrlOrNull() ?: return fail("Not a valid player link")
        val host = parsed.host
        val origin = System.getProperty("megaplay.url") ?: "https://$host"

        // XHR-style headers used for the player page and the sources endpoint.
        val playerHeaders = mapOf(
            "Accept" to "*/*",
            "X-Requested-With" to "XMLHttpRequest",
            "Referer" to referer
        )
        val page = fetch(embedUrl, playerHeaders) ?: return fail("Player page did not load")
        val fileId = playerFileId(page) ?: return fail("Player file id missing")

        // Adding a pair to the map replaces the existing Referer, so the sources and playlist
        // requests send the origin root instead of the caller's referer.
        val xhrHeaders = playerHeaders + ("Referer" to "$origin/")
        val raw = fetch("$origin/stream/getSources?id=$fileId", xhrHeaders)
            ?: return fail("Could not read stream info")
        // All later parsing, both the caption blocks and the file scrape, works on this unescaped
        // text.
        val json = Http.unescapeJson(raw)

        val subtitles = parseTracks(json)

        // Derive the stream folder from the captions tracks first, then fall
        // back to a generic "file" scrape.
        val mediaDir = subtitles.firstNotNullOfOrNull { mediaDirOf(it.url) }
            ?: Regex("\"file\"\\s*:\\s*\"(https?://[^\"]+)\"").find(json)?.groupValues?.getOrNull(1)
                ?.let { mediaDirOf(it) }
            ?: return fail("Stream location not found")
        val masterUrl = "$mediaDir/$MASTER_PLAYLIST"

        Log.i(TAG, "megaplay file $fileId -> $masterUrl")
        val masterBody = fetch(masterUrl, xhrHeaders)
            ?: return fail("Stream playlist unreachable")
        // Leading whitespace is tolerated, but any body without the HLS header, such as an HTML
        // page served with status 200, is rejected.
        if (!masterBody.trimStart().startsWith("#EXTM3U")) return fail("Stream playlist invalid")

        val streamHeaders = mapOf("Referer" to "$origin/", "Accept" to "*/*")
        val renditions = HlsParser.variants(masterUrl, masterBody)
        val audioTracks = HlsParser.audioTracks(masterUrl, masterBody)

        // With no variant lines, the master is the only entry and keeps the plain server name.
        // Otherwise the master gets " Auto" appended so that it stays distinct from the
        // per-quality entries.
        val sources = if (renditions.isEmpty()) {
            listOf(
                StreamSource(
                    url = masterUrl, qualityLabel = "Auto", isHls = true, audioLanguage = language,
                    serverId = serverId, serverName = serverName, headers = streamHeaders,
                    subtitles = subtitles, audioTracks = audioTracks
                )
            )
        } else {
            // Adaptive master first, then one entry per rendition.
            val auto = StreamSource(
                url = masterUrl, qualityLabel = "Auto", isHls = true, audioLanguage = language,
                serverId = serverId, serverName = "$serverName Auto", headers = streamHeaders,
                subtitles = subtitles, audioTracks = audioTracks
            )
            listOf(auto) + renditions.map {
                StreamSource(
                    url = it.url, qualityLabel = it.label, isHls = true, audioLanguage = language,
                    serverId = serverId, serverName = "$serverName ${it.label}",
                    headers = streamHeaders, subtitles = subtitles, audioTracks = audioTracks
                )
            }
        }
        Log.i(TAG, "megaplay file $fileId -> ${sources.size} source(s) + ${subtitles.size} subtitle(s)")
        return AnimeStreamResolver.Output(sources, subtitles = subtitles)
    }

    /**
     * Prefers the nearest data-id within 400 characters after the player element's id. If there is
     * none, it takes the first numeric data-id anywhere on the page. Only digits match, so the id
     * goes into the query string without encoding.
     */
    internal fun playerFileId(page: String): String? =
        Regex("id=\"megaplay-player\"[\\s\\S]{0,400}?data-id=\"(\\d+)\"").find(page)?.groupValues?.getOrNull(1)
            ?: Regex("data-id=\"(\\d+)\"").find(page)?.groupValues?.getOrNull(1)

    /** Subtitle tracks from the captions blocks of the sources JSON. */
    private fun parseTracks(json: String): List<SubtitleTrack> {
        val tracks = mutableListOf<SubtitleTrack>()
        // Each match is one flat object containing kind captions, matched case-insensitively;
        // objects with nested braces never match. Blocks without file are skipped, label defaults
        // to "Subtitles", and lang falls back to the label.
        val blocks = Regex("\\{[^{}]*\"kind\"\\s*:\\s*\"captions\"[^{}]*\\}", RegexOption.IGNORE_CASE)
        for (block in blocks.findAll(json)) {
            val obj = block.value
            val file = Http.jsonField(obj, "file") ?: continue
            val label = Http.jsonField(obj, "label") ?: "Subtitles"
            val lang = Http.jsonField(obj, "lang") ?: label
            // isDefault is true only when the exact text "default":true, with no spaces, appears
            // in the block.
            tracks += SubtitleTrack(url = file, label = label, language = lang, isDefault = obj.contains("\"default\":true"))
        }
        return tracks
    }

    /**
     * Folder of the HLS stream: the part of a track URL before `/subtitles/`,
     * or otherwise before its last `/`.
     */
    internal fun mediaDirOf(trackUrl: String): String? {
        // Non-http strings give null, so firstNotNullOfOrNull in extract moves on to the next
        // track.
        if (!trackUrl.startsWith("http")) return null
        val dir = when {
            "/subtitles/" in trackUrl -> trackUrl.substringBefore("/subtitles/")
            else -> trackUrl.substringBeforeLast('/', missingDelimiterValue = "")
        }
        return dir.takeIf { it.isNotBlank() && it != "http:" && it != "https:" }
    }

    /**
     * A fixed mobile browser User-Agent is always sent, and caller headers with blank values are
     * skipped, so an empty referer is never sent. Non-2xx responses and any thrown error,
     * including network and body-read failures, are logged and become null. use closes the
     * response.
     */
    private fun fetch(url: String, headers: Map<String, String>): String? = try {
        val req = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 15; SM-S166V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            )
            .also { b -> headers.forEach { (k, v) -> if (v.isNotBlank()) b.header(k, v) } }
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) { Log.w(TAG, "megaplay: HTTP ${resp.code} for $url"); null }
            else resp.body?.string()
        }
    } catch (t: Throwable) {
        Log.w(TAG, "megaplay: ${t.javaClass.simpleName} for $url (${t.message})")
        null
    }

    private fun fail(reason: String) =
        AnimeStreamResolver.Output(sources = emptyList(), error = reason)
}
