/*
 * Resolves a StreamTape link into a single progressive stream. extract turns the input into an
 * embed page URL, fetches that page with a Referer header, finds the inline script that writes the
 * robot link, and joins the quoted text after two markers into a protocol-relative path prefixed
 * with the origin's scheme (https:). A missing step or a thrown exception yields an Output with no
 * sources and a reason.
 * Success yields one source labelled Auto that carries the same headers used for the page.
 */
package com.example.data.resolver

import android.util.Log
import okhttp3.OkHttpClient

/**
 * StreamTape — a host that serves a single progressive file rather than HLS.
 *
 * The direct link is assembled by an inline script from two text fragments once the robot link
 * is written into the page, so the link is read out of that script by marker.
 */
class StreamTapeExtractor(
    private val client: OkHttpClient,
    private val serverId: String = "streamtape",
) {
    fun extract(url: String, serverName: String, language: String): AnimeStreamResolver.Output = runCatching {
        val embedUrl = embedPageUrl(url)
            ?: return@runCatching fail("Could not read the StreamTape file id")
        val html = Http.get(client, embedUrl, pageHeaders)
            ?: return@runCatching fail("StreamTape page did not load")

        val script = robotLinkScript(html) ?: return@runCatching fail("StreamTape page layout changed")
        // Both prefixes are checked first because substringAfter returns the whole string when its
        // delimiter is absent, which would splice unrelated script text into the path.
        if (ROBOTLINK_PREFIX !in script || TOKEN_PREFIX !in script) {
            return@runCatching fail("StreamTape page layout changed")
        }
        val fragment = script.substringAfter(ROBOTLINK_PREFIX)
        // Only the text right after each marker, up to the next single quote, is kept: `innerHTML
        // = '//h/get_video?id=1'` and `+ ('xcd&t=2')` give `//h/get_video?id=1&t=2`.
        val path = fragment.substringBefore("'") + fragment.substringAfter(TOKEN_PREFIX).substringBefore("'")
        val videoUrl = ORIGIN.substringBefore("//") + path
        // A result without get_video produces no stream.
        if (!videoUrl.startsWith("http") || "get_video" !in videoUrl) {
            return@runCatching fail("Could not read the direct link")
        }

        AnimeStreamResolver.Output(
            listOf(
                StreamSource(
                    url = videoUrl,
                    // The link carries no quality marker.
                    qualityLabel = "Auto",
                    isHls = false,
                    audioLanguage = language,
                    serverId = serverId,
                    serverName = serverName,
                    headers = pageHeaders,
                    isProgressive = true,
                ),
            ),
        )
    }.getOrElse { throwable ->
        Log.w(TAG, "extract failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
        // The failure reason is only the exception's simple class name; the message goes to the
        // log.
        fail(throwable.javaClass.simpleName)
    }

    /**
     * The embed page for the given URL: embed URLs are used as they are, otherwise the file id is
     * taken from the fifth `/`-separated part and rebuilt as an embed URL.
     */
    private fun embedPageUrl(url: String): String? {
        if (url.startsWith(EMBED_PREFIX)) return url
        val id = url.split("/").getOrNull(4)
        return if (id.isNullOrBlank()) null else "$EMBED_PREFIX$id"
    }

    /** The first inline script that mentions the robot link. */
    private fun robotLinkScript(html: String): String? {
        // The lazy match lets a script body span lines and ends it at the first closing tag.
        val scripts = Regex("<script\\b[^>]*>([\\s\\S]*?)</script>", RegexOption.IGNORE_CASE)
        return scripts.findAll(html).map { it.groupValues[1] }.firstOrNull { MARKER in it }
    }

    private fun fail(reason: String) =
        AnimeStreamResolver.Output(emptyList(), error = reason)

    /** Sent with the page request and handed to the player with the stream. */
    private val pageHeaders = mapOf(
        "Referer" to "$ORIGIN/",
    )

    /**
     * The two prefixes must match the page text exactly, including spacing and quotes.
     */
    companion object {
        private const val TAG = "ZenithResolver"
        /** The system property streamtape.url points the host elsewhere, scheme included. */
        private val ORIGIN: String get() = System.getProperty("streamtape.url", "https://streamtape.com")
        private val EMBED_PREFIX: String get() = "$ORIGIN/e/"
        private const val MARKER = "document.getElementById('robotlink')"
        private const val ROBOTLINK_PREFIX = "document.getElementById('robotlink').innerHTML = '"
        private const val TOKEN_PREFIX = "+ ('xcd"
    }
}
