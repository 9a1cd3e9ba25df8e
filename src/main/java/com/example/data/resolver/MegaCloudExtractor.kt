/*
 * Turns a megacloud "e-1" embed link into playable HLS stream entries. The file id is the last
 * path segment of the embed link, and the host's getSources endpoint answers with the stream files
 * and the caption tracks as JSON. A missing step or a thrown exception yields an Output with no
 * sources and a reason, so the caller always gets an Output.
 */
package com.example.data.resolver

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local extractor for the megacloud embed player:
 *
 *  1. The embed link is `/embed-2/e-1/<id>?k=1`.
 *  2. `/embed-2/ajax/e-1/getSources?id=<id>` on the same host returns `sources[]` (`file`, `type`)
 *     and `tracks[]` (`file`, `label`, `kind`, `default`).
 */
class MegaCloudExtractor(private val client: OkHttpClient) {

    fun extract(
        embedUrl: String,
        serverId: String,
        serverName: String,
        language: String
    ): AnimeStreamResolver.Output = runCatching {
        val parsed = embedUrl.toHttpUrlOrNull() ?: return@runCatching fail("Not a valid player link")
        val fileId = parsed.pathSegments.lastOrNull { it.isNotBlank() }
            ?: return@runCatching fail("Player file id missing")
        val origin = parsed.resolve("/").toString().removeSuffix("/")

        val xhrHeaders = mapOf(
            "Accept" to "*/*",
            "X-Requested-With" to "XMLHttpRequest",
            "Referer" to embedUrl
        )
        val raw = Http.get(client, "$origin/embed-2/ajax/e-1/getSources?id=$fileId", xhrHeaders)
            ?: return@runCatching fail("Could not read stream info")
        val json = JSONObject(raw)

        val subtitles = mutableListOf<SubtitleTrack>()
        val tracks = json.optJSONArray("tracks") ?: JSONArray()
        for (i in 0 until tracks.length()) {
            val t = tracks.optJSONObject(i) ?: continue
            if (!t.optString("kind").equals("captions", ignoreCase = true)) continue
            val file = t.optString("file").takeIf { it.startsWith("http") } ?: continue
            val label = t.optString("label").ifBlank { "Subtitles" }
            subtitles += SubtitleTrack(url = file, label = label, language = label, isDefault = t.optBoolean("default"))
        }

        // An encrypted payload arrives as a string instead of an array and yields no sources.
        val files = json.optJSONArray("sources") ?: return@runCatching fail("Stream location not found")
        val streamHeaders = mapOf("Referer" to "$origin/", "Accept" to "*/*")
        val sources = (0 until files.length()).mapNotNull { files.optJSONObject(it) }
            .filter { it.optString("file").startsWith("http") }
            .map {
                val file = it.optString("file")
                StreamSource(
                    url = file, qualityLabel = "Auto",
                    isHls = it.optString("type").equals("hls", ignoreCase = true) || file.contains(".m3u8"),
                    audioLanguage = language, serverId = serverId, serverName = serverName,
                    headers = streamHeaders, subtitles = subtitles
                )
            }
        if (sources.isEmpty()) return@runCatching fail("Stream location not found")
        Log.i(TAG, "megacloud file $fileId -> ${sources.size} source(s) + ${subtitles.size} subtitle(s)")
        AnimeStreamResolver.Output(sources, subtitles)
    }.getOrElse { throwable ->
        Log.w(TAG, "megacloud failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
        fail(throwable.javaClass.simpleName)
    }

    private fun fail(reason: String) =
        AnimeStreamResolver.Output(sources = emptyList(), error = reason)

    private companion object {
        const val TAG = "ZenithResolver"
    }
}
