/*
 * Answers player WebView requests with HTML built or fetched here, returning null whenever no
 * substitute is given. rewrite routes each call: marked URLs and unwrapped requests go to
 * serveDocument, which fetches with OkHttp, copies Set-Cookie into CookieManager and passes 2xx
 * HTML through inject. Wrapped main-frame loads get serveWrapper's page, whose iframe requests the
 * same URL plus the marker and so returns through rewrite exactly once more. inject adds a base
 * tag, the pre-hide stylesheet and controllerScript, which hides player chrome, posts video state
 * as JSON to window.AndroidPlayer or the parent frame, and passes commands down to child frames.
 */
package com.example.ui.player

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Request interceptor for the player WebView.
 *
 *  1. MAIN-FRAME WRAPPER: main-frame requests are answered with a wrapper page that holds
 *     the original URL in a full-screen iframe, plus the controller script.
 *
 *  2. DOCUMENT REWRITE: other documents are fetched here and served with the pre-hide CSS
 *     and the controller script injected into the HTML.
 *
 * The wrapper page uses a URL marker (`__zenith_embed=1`) to distinguish the inner iframe
 * fetch from a new main-frame load and prevent an infinite wrapping loop.
 */
object EmbedHijack {

    /**
     * Log tag for every message in this object; all logging goes through Log.i, so skipped
     * headers, refusals, failures and successes all appear at the same level.
     */
    private const val TAG = "ZenithHijack"
    /**
     * Size ceiling of 6 * 1024 * 1024 = 6,291,456. serveDocument applies it first to the declared
     * byte length and then to the decoded character count; a page over either limit is not
     * rewritten.
     */
    private const val MAX_HTML_CHARS = 6 * 1024 * 1024
    /**
     * Query parameter appended by markedUrl and removed by stripMarker. rewrite tests for it with
     * a plain substring check anywhere in the URL, so any URL containing this text takes the
     * inner-fetch path.
     */
    private const val EMBED_MARKER = "__zenith_embed=1"
    /**
     * Sent by serveDocument only when none of the caller's headers is a user-agent, so OkHttp's
     * own default agent string never reaches the origin.
     */
    private const val FALLBACK_UA = "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

    /** Request headers forwarded to the origin. */
    private val forwardedHeaders = setOf(
        "accept",
        "accept-language",
        "user-agent",
        "referer",
        "origin",
        "cookie",
        "sec-fetch-dest",
        "sec-fetch-mode",
        "sec-fetch-site",
        "sec-fetch-user",
        "sec-ch-ua",
        "sec-ch-ua-mobile",
        "sec-ch-ua-platform",
        "priority",
        "dnt"
    )

    /**
     * One shared client for every fetch. execute() in serveDocument blocks the calling thread, for
     * up to 10 s to connect and 20 s between reads. Redirects are followed inside the client, so
     * serveDocument only ever sees the final response and compares its URL with the one requested.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Decides whether a request loads a document (page or frame), judged by
     * Sec-Fetch-Dest, then the Accept header, then the main-frame flag.
     */
    fun looksLikeDocument(request: WebResourceRequest): Boolean {
        // Header names are matched case-insensitively because the map keeps whatever case the
        // WebView supplied; the value is lowercased so the when below can compare exact strings.
        val dest = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Sec-Fetch-Dest", ignoreCase = true) }
            ?.value
            ?.lowercase()
        // Known destinations decide at once. Any other value, or no header at all, falls through:
        // Sec-Fetch-Dest: empty returns false here even if Accept lists text/html, while a missing
        // header leaves the decision to Accept and then the main-frame flag.
        when (dest) {
            "document", "iframe", "frame" -> return true
            "script", "style", "image", "font", "worker", "sharedworker",
            "manifest", "track", "embed", "object", "audio", "video", "empty" -> return false
        }
        // orEmpty turns a missing Accept header into an empty string, so the contains check below
        // needs no null test.
        val accept = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Accept", ignoreCase = true) }
            ?.value
            ?.lowercase()
            .orEmpty()
        // Substring match, so an Accept such as text/html,application/xhtml+xml;q=0.9 counts as a
        // document request.
        if (accept.contains("text/html")) return true
        return request.isForMainFrame
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Main entry
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * @param url           Full request URL including query string.
     * @param requestHeaders Headers WebView already provides (Referer, Origin, Cookie, …).
     * @param isMainFrame   True for top-level navigations, false for subframes/iframes/XHR.
     * @param wrapMainFrame When true, main-frame requests are answered with the wrapper page;
     *                      when false, they are fetched and injected like any other document.
     * @return A [WebResourceResponse] on success, or null to let WebView fetch the URL.
     */
    fun rewrite(
        url: String,
        requestHeaders: Map<String, String>,
        isMainFrame: Boolean,
        wrapMainFrame: Boolean
    ): WebResourceResponse? {
        // The marker test must come before the main-frame test. A marked URL is the iframe inside
        // a wrapper page, and wrapping it again would produce yet another marked iframe without
        // end.
        if (url.contains(EMBED_MARKER)) {
            // Inner fetch from a wrapper page — fetch raw and inject the overlay.
            // No re-wrapping (would loop).
            val cleanUrl = stripMarker(url)
            // Logs the URL with the marker removed, which is also the URL actually fetched.
            Log.i(TAG, "marker inner=$cleanUrl")
            // stripMarker restores the URL so the origin never sees the marker parameter; the
            // caller's headers are passed on unchanged and filtered inside serveDocument.
            return serveDocument(cleanUrl, requestHeaders)
        }

        // Both flags are required. With wrapMainFrame false, a top-level load is fetched and
        // injected directly, exactly like a subframe.
        if (isMainFrame && wrapMainFrame) {
            // The wrapper is built locally without any network call; its iframe later comes back
            // through rewrite carrying the marker.
            return serveWrapper(url)
        }

        // Either not main frame or wrapping is disabled for the main frame.
        return serveDocument(url, requestHeaders)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Path A: serve a wrapper that iframes the original URL
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Returns a wrapper page that embeds [embedUrl] in a full-screen iframe.
     *
     * The inner iframe URL carries the `__zenith_embed=1` marker, so when it comes
     * back through [rewrite] it is served as raw HTML with the overlay script
     * injected — without re-wrapping (no loop).
     */
    private fun serveWrapper(embedUrl: String): WebResourceResponse? {
        // Any Throwable while building the page, errors included, becomes null, handing the
        // request back to the caller.
        return try {
            val wrapper = wrapperHtml(embedUrl)
            // bytes here is the string length in characters, not the encoded byte count.
            Log.i(TAG, "wrap url=$embedUrl bytes=${wrapper.length}")
            // The wrapper always reports 200 OK, and UTF-8 is both the declared encoding and the
            // one htmlResponse uses to turn the string into bytes.
            htmlResponse(wrapper, 200, "OK", Charsets.UTF_8)
        } catch (t: Throwable) {
            Log.i(TAG, "wrap failed url=$embedUrl ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * Builds a black full-viewport page whose only content is a fixed iframe pointing at the
     * marked URL, followed by controllerScript. The script here finds no video of its own; its
     * message listener forwards state that the inner copy posts as {__zenith: …} to
     * window.AndroidPlayer.postState, and window.__zenith.cmd sends commands on to the iframe as
     * {__zenithCmd, arg} messages. The top page thus relays between the app and the player frame.
     */
    private fun wrapperHtml(embedUrl: String): String {
        // The marker on the inner URL tells our main interceptor to skip re-wrapping.
        val inner = markedUrl(embedUrl)
        // allow attribute grants the iframe the same feature set a top-level page would have.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}" +
            "iframe{position:fixed;top:0;left:0;width:100%;height:100%;border:0}</style></head><body>" +
            "<iframe src=\"${escapeAttribute(inner)}\" allow=\"autoplay; fullscreen; encrypted-media; picture-in-picture\" allowfullscreen></iframe>" +
            "<script>$controllerScript</script></body></html>"
    }

    /**
     * Escapes the five characters that could end or break a single- or double-quoted HTML
     * attribute, so a URL containing & or quotes stays one attribute value. Example: a?x=1&y="z"
     * becomes a?x=1&amp;y=&quot;z&quot;, which the browser decodes back before loading the URL.
     */
    private fun escapeAttribute(value: String): String {
        // The extra 16 characters are only an initial capacity for entity expansion; the builder
        // grows as needed.
        val out = StringBuilder(value.length + 16)
        for (ch in value) {
            when (ch) {
                '&' -> out.append("&amp;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    private fun markedUrl(url: String): String {
        // Append marker as a query parameter.
        return if (url.contains("?")) "$url&$EMBED_MARKER" else "$url?$EMBED_MARKER"
    }

    /**
     * Removes the marker wherever it appears, then repairs the separators left behind. Examples:
     * ?x=2&__zenith_embed=1 becomes ?x=2& and then ?x=2; ?__zenith_embed=1&x=2 becomes ?&x=2 and
     * then ?x=2; a URL ending in ?__zenith_embed=1 becomes one ending in ? and then loses it.
     */
    private fun stripMarker(url: String): String {
        val cleaned = url
            .replace(EMBED_MARKER, "")
            .replace("?&", "?")
            .replace("&&", "&")
        // Drops a single trailing ? or &, which is all that a marker appended by markedUrl leaves
        // behind.
        return if (cleaned.endsWith("?") || cleaned.endsWith("&")) cleaned.dropLast(1) else cleaned
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Path B: fetch + inject the player overlay
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Fetches the document itself, persists Set-Cookie into the WebView's jar and
     * injects the controller script.
     */
    private fun serveDocument(
        url: String,
        requestHeaders: Map<String, String>
    ): WebResourceResponse? {
        // Everything from building the request to reading the body sits in one try, so any failure
        // along the way ends as null.
        try {
            // Request.Builder.url throws IllegalArgumentException for schemes other than http and
            // https, so a data: or blob: URL arriving here is caught below and returns null.
            val requestBuilder = Request.Builder()
                .url(url)
                .get()

            // Records whether the caller supplied an agent, so the fallback is added only when one
            // is missing.
            var hasUserAgent = false
            for ((rawKey, value) in requestHeaders) {
                // Lowercased only for the allow-list lookup; the header is still sent under its
                // original spelling.
                val key = rawKey.lowercase()
                // Headers outside forwardedHeaders are dropped. Accept-Encoding is never
                // forwarded, so OkHttp negotiates gzip itself and decompresses transparently,
                // which means string() below receives plain text.
                if (key !in forwardedHeaders) continue
                if (key == "user-agent") hasUserAgent = true
                try {
                    // header() replaces any value already set under the same name regardless of
                    // case, so when the map holds duplicate keys in differing case, the last one
                    // iterated wins.
                    requestBuilder.header(rawKey, value)
                } catch (ex: Throwable) {
                    // OkHttp throws for names or values containing characters it does not allow;
                    // such a header is skipped instead of failing the whole fetch.
                    Log.i(TAG, "skip header $rawKey ${ex.javaClass.simpleName}")
                }
            }
            if (!hasUserAgent) {
                requestBuilder.header("User-Agent", FALLBACK_UA)
            }

            // Synchronous call. use below closes the response on every return path, including the
            // early null returns.
            val response = client.newCall(requestBuilder.build()).execute()
            // The returns inside this inline lambda return from serveDocument itself.
            response.use { resp ->
                val responseBody = resp.body
                // Without a body there is nothing to rewrite, so null hands the request back to
                // the caller.
                if (responseBody == null) {
                    Log.i(TAG, "no body url=$url code=${resp.code}")
                    return null
                }

                // Only 2xx responses are served. Redirects were already followed, so no 3xx
                // arrives here, and 4xx or 5xx pages are left to default loading; this also keeps
                // the status code inside the range WebResourceResponse accepts.
                if (!resp.isSuccessful) {
                    Log.i(TAG, "not ok url=$url code=${resp.code} ${resp.message}")
                    return null
                }

                val contentType = responseBody.contentType()
                val mime = contentType?.type?.lowercase().orEmpty()
                val subtype = contentType?.subtype?.lowercase().orEmpty()
                // Only text/html and application/xhtml+xml are rewritten. A response with no
                // Content-Type yields two empty strings here and counts as not HTML.
                val isHtml = (mime == "text" && subtype == "html") ||
                    (mime == "application" && subtype == "xhtml+xml")
                if (!isHtml) {
                    Log.i(TAG, "not html url=$url mime=$mime/$subtype")
                    return null
                }

                // Checked before reading, so a page with an oversized declared length is never
                // pulled into memory. contentLength() is -1 when the length is unknown, for
                // example with chunked transfer, which passes this test and leaves the limit to
                // the check after reading.
                if (responseBody.contentLength() > MAX_HTML_CHARS) {
                    Log.i(TAG, "too large url=$url length=${responseBody.contentLength()}")
                    return null
                }

                // The declared charset, or UTF-8 when none is declared. htmlResponse later uses
                // the same value both to name the encoding and to encode the rewritten text, so
                // the label and the bytes agree.
                val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                // Reads and decodes the whole body into memory; a body can be consumed only once,
                // so everything after this works on the string.
                val html = responseBody.string()
                // Second limit, counted in characters, for bodies whose length was not declared up
                // front.
                if (html.length > MAX_HTML_CHARS) {
                    Log.i(TAG, "too large body url=$url chars=${html.length}")
                    return null
                }

                // Sync every Set-Cookie from the response and from each redirect before it into
                // the WebView's CookieManager, oldest first, each under the URL that set it.
                for (hop in generateSequence(resp) { it.priorResponse }.toList().asReversed()) {
                    for (setCookie in hop.headers("Set-Cookie")) {
                        // Each cookie is stored in its own try, so one malformed header does not
                        // stop the rest.
                        try {
                            CookieManager.getInstance().setCookie(hop.request.url.toString(), setCookie)
                        } catch (_: Throwable) { /* malformed cookie, skip */ }
                    }
                }

                // After redirects, OkHttp updates request.url. If the final URL differs,
                // a <base href> makes the document's relative URLs resolve from the
                // redirect target.
                val finalUrl = resp.request.url.toString()
                val baseHint = if (finalUrl != url) finalUrl else null
                // A null baseHint makes inject add no base tag.
                val injected = inject(html, baseHint)

                // WebResourceResponse rejects an empty reason phrase, and OkHttp reports an empty
                // message for HTTP/2 responses, hence the OK fallback.
                val reason = resp.message.ifEmpty { "OK" }
                Log.i(TAG, "served url=$url bytes=${injected.length} code=${resp.code}")
                // Keeps the origin's status code and reason. The only headers returned are the two
                // set in htmlResponse; none of the origin's own response headers are copied.
                return htmlResponse(injected, resp.code, reason, charset)
            }
        } catch (t: Throwable) {
            // Full exception class name.
            Log.i(TAG, "fetch failed url=$url ${t.javaClass.name}: ${t.message}")
            // Covers timeouts, connection and TLS errors, rejected URLs and anything thrown while
            // rewriting; the full class name is logged to tell these apart.
            return null
        }
    }

    /**
     * Wraps a string as an in-memory HTML response. The whole page is encoded to bytes before
     * returning, so a page briefly exists as both a string and a byte array.
     * Access-Control-Allow-Origin * lets any origin read the result, and no-store keeps the
     * rewritten copy out of the cache.
     */
    private fun htmlResponse(
        html: String,
        statusCode: Int,
        reasonPhrase: String,
        charset: Charset
    ): WebResourceResponse {
        // Permissive CORS and no caching.
        val headers = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store"
        )
        // The MIME type is always text/html, even for an application/xhtml+xml origin. The
        // encoding name, for example UTF-8, comes from the same charset used to produce the bytes.
        return WebResourceResponse(
            "text/html",
            charset.name(),
            statusCode,
            reasonPhrase,
            headers,
            ByteArrayInputStream(html.toByteArray(charset))
        )
    }

    /**
     * Edits a fetched page in two places. Right after the opening head tag it adds an optional
     * base tag and the pre-hide stylesheet; before the last closing body tag it adds
     * controllerScript. With the stylesheet placed early, the hide rules apply from the first
     * render. With the script placed late, body elements already exist when it runs, and it still
     * waits for DOMContentLoaded if the document is loading.
     */
    private fun inject(html: String, baseUrl: String?): String {
        // CSS pre-hides common control elements before the overlay JS runs.
        // The runtime hideChrome still catches site-specific custom classes that
        // don't match these selectors.
        val preHide = """<style id="__zenith_prehide">${PREHIDE_CSS.trimIndent()}</style>"""

        // First case-insensitive match of an opening head tag, with or without attributes, for
        // example <HEAD lang="en">.
        val head = headTag.find(html, 0)
        val headed: String
        if (head != null) {
            val baseTag = if (baseUrl != null) """<base href="${escapeAttribute(baseUrl)}">""" else ""
            // range.last is the index of the tag's closing >, so the split falls just after it.
            // Example: in <html><head><title> the match spans 6..11, so before is <html><head> and
            // after starts at <title>.
            val before = html.substring(0, head.range.last + 1)
            val after = html.substring(head.range.last + 1)
            // The base tag comes first in head, so every later relative URL in the document
            // resolves against the redirect target.
            headed = before + baseTag + preHide + after
        } else {
            val baseTag = if (baseUrl != null) """<base href="${escapeAttribute(baseUrl)}">""" else ""
            // With no head tag, the base tag and style are prepended to the whole text, ahead of
            // any doctype or html tag.
            headed = baseTag + preHide + html
        }

        // controllerScript guards itself with window.__zenithInstalled, so a second copy in the
        // same window only calls window.__zenith.refresh. It scores every video it can reach,
        // including inside shadow roots (+2 for a current source, +2 for a decoded width, +1 for a
        // finite duration, +1 if playing), binds to the highest score, reports state on media
        // events and every 600 ms, and rescans 120 ms after DOM changes.
        val injected = "<script>" + controllerScript + "</script>"
        // Case-insensitive last occurrence; when there is none, as in a fragment without body
        // tags, the script is appended at the very end.
        val closeBodyIndex = headed.lastIndexOf("</body>", ignoreCase = true)
        return if (closeBodyIndex >= 0) {
            headed.substring(0, closeBodyIndex) + injected + headed.substring(closeBodyIndex)
        } else {
            headed + injected
        }
    }

    /**
     * Matches <head> and <head …> case-insensitively; it is compiled once and reused by every
     * inject call.
     */
    private val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE)

    /**
     * The same rules as the script's MEDIA_CSS plus its ad selectors. Placed in head, they take
     * effect before page scripts build the player; at runtime the script re-adds them as the
     * __zenith_hide and __zenith_ads styles, including inside shadow roots that document-level CSS
     * cannot reach. The first block forces player containers to fill the viewport on black, the
     * second hides control bars, tooltips, overlays and ad-like elements, and the last keeps
     * .captions above the video while letting clicks pass through.
     */
    private const val PREHIDE_CSS = """
html, body, main#main-content, main#main-content > div, main#main-content > div > div,
video-player, media-container, .vjs-ejected, hlsjs-video, dash-video, .video-provider {
  width: 100% !important;
  height: 100% !important;
  max-width: 100% !important;
  max-height: 100% !important;
  aspect-ratio: unset !important;
  border-radius: 0 !important;
  margin: 0 !important;
  padding: 0 !important;
  background: #000 !important;
  overflow: hidden !important;
}
video::-webkit-media-controls,
video::-webkit-media-controls-enclosure,
video::-webkit-media-controls-panel,
video::-webkit-media-controls-overlay-play-button,
media-controls,
media-tooltip-group,
media-tooltip,
media-tooltip-label,
media-tooltip-shortcut,
media-time-slider,
media-slider-track,
media-slider-fill,
media-slider-buffer,
media-slider-thumb,
media-slider-preview,
media-slider-value,
media-slider-thumbnail,
media-volume-slider,
media-play-button,
media-seek-button,
media-mute-button,
media-captions-button,
media-fullscreen-button,
media-pip-button,
media-cast-button,
media-time-group,
media-time,
media-time-separator,
media-gesture,
media-hotkey,
media-status-announcer,
media-volume-indicator,
media-status-indicator,
media-seek-indicator,
media-poster,
media-buffering-indicator,
google-cast,
.mobile-ctrl-icons,
.mobile-time-slider,
.vjs-input-feedback,
.vjs-feedback-island,
.vjs-feedback-bubble,
.vjs-volume-feedback,
.vjs-brightness-feedback,
.vjs-selection-feedback,
.vjs-status-feedback,
.vjs-seek-feedback,
.vjs-play-feedback,
.vjs-center-play,
.vjs-play-button,
.vjs-mute-button,
.vjs-captions-button,
.vjs-pip-button,
.vjs-fullscreen-button,
.vjs-cast-button,
.vjs-airplay-button,
.vjs-remote-group,
.vjs-slider,
.vjs-slider-track,
.vjs-slider-fill,
.vjs-slider-buffer,
.vjs-slider-thumb,
.vjs-slider-preview,
.vjs-hold-surface,
.vjs-hold-speed,
.vjs-settings-drawer,
.vjs-tooltip,
.settings-root,
.settings-panel,
.settings-trigger,
button[aria-label*="Next Episode"],
button[aria-label*="Previous Episode"],
button[aria-label*="Skip"],
[data-interactive],
media-container + div[aria-hidden="true"],
[aria-busy="true"],
.jw-controls, .jw-overlays, .jw-display-icon-container, .jw-dock, .jw-title, .jw-rightclick,
.vjs-control-bar, .vjs-big-play-button, .vjs-modal-dialog, .vjs-loading-spinner,
.plyr__controls, .plyr__control, .plyr__overlay,
.art-bottom, .art-control, .art-layer-auto-playback, .art-mask, .art-loading, .art-contextmenus,
.dplayer-controller, .dplayer-controller-mask, .dplayer-bezel, .dplayer-menu,
div[id*="ad"], div[class*="ad-"], div[class*="banner"], div[id*="pop"], iframe[src*="ad"], script[src*="acscdn"] {
  display: none !important;
  opacity: 0 !important;
  visibility: hidden !important;
  pointer-events: none !important;
  width: 0 !important;
  height: 0 !important;
  max-width: 0 !important;
  max-height: 0 !important;
  overflow: hidden !important;
  z-index: -9999 !important;
}
.captions {
  z-index: 5 !important;
  pointer-events: none !important;
}
"""
    // ─────────────────────────────────────────────────────────────────────────────
    // Controller script — video fit, state bridge, commands and auto-play.
    // ─────────────────────────────────────────────────────────────────────────────

    val controllerScript: String = """(function () {
  if (window.__zenithInstalled) {
    if (window.__zenith && window.__zenith.refresh) { window.__zenith.refresh(); }
    return;
  }
  window.__zenithInstalled = true;

  var AD_CSS = 'div[id*="ad"],div[class*="ad-"],div[class*="banner"],div[id*="pop"],iframe[src*="ad"]:not([src*="$EMBED_MARKER"]),script[src*="acscdn"]{display:none!important;opacity:0!important;pointer-events:none!important;}';
  var MEDIA_CSS = [
    'html,body,main#main-content,main#main-content>div,main#main-content>div>div,video-player,media-container,.vjs-ejected,hlsjs-video,dash-video,.video-provider{width:100%!important;height:100%!important;max-width:100%!important;max-height:100%!important;aspect-ratio:unset!important;border-radius:0!important;margin:0!important;padding:0!important;background:#000!important;overflow:hidden!important;}',
    'video::-webkit-media-controls,video::-webkit-media-controls-enclosure,video::-webkit-media-controls-panel,video::-webkit-media-controls-overlay-play-button,',
    'media-controls,media-tooltip-group,media-tooltip,media-tooltip-label,media-tooltip-shortcut,',
    'media-time-slider,media-slider-track,media-slider-fill,media-slider-buffer,media-slider-thumb,media-slider-preview,media-slider-value,media-slider-thumbnail,media-volume-slider,',
    'media-play-button,media-seek-button,media-mute-button,media-captions-button,media-fullscreen-button,media-pip-button,media-cast-button,',
    'media-time-group,media-time,media-time-separator,media-gesture,media-hotkey,media-status-announcer,media-volume-indicator,media-status-indicator,media-seek-indicator,media-poster,media-buffering-indicator,google-cast,',
    '.mobile-ctrl-icons,.mobile-time-slider,.vjs-input-feedback,.vjs-feedback-island,.vjs-feedback-bubble,.vjs-volume-feedback,.vjs-brightness-feedback,.vjs-selection-feedback,.vjs-status-feedback,.vjs-seek-feedback,.vjs-play-feedback,',
    '.vjs-center-play,.vjs-play-button,.vjs-mute-button,.vjs-captions-button,.vjs-pip-button,.vjs-fullscreen-button,.vjs-cast-button,.vjs-airplay-button,.vjs-remote-group,',
    '.vjs-slider,.vjs-slider-track,.vjs-slider-fill,.vjs-slider-buffer,.vjs-slider-thumb,.vjs-slider-preview,.vjs-hold-surface,.vjs-hold-speed,.vjs-settings-drawer,.vjs-tooltip,',
    '.settings-root,.settings-panel,.settings-trigger,button[aria-label*="Next Episode"],button[aria-label*="Previous Episode"],button[aria-label*="Skip"],[data-interactive],media-container+div[aria-hidden="true"],[aria-busy="true"],',
    '.jw-controls,.jw-overlays,.jw-display-icon-container,.jw-dock,.jw-title,.jw-rightclick,.vjs-control-bar,.vjs-big-play-button,.vjs-modal-dialog,.vjs-loading-spinner,',
    '.plyr__controls,.plyr__control,.plyr__overlay,.art-bottom,.art-control,.art-layer-auto-playback,.art-mask,.art-loading,.art-contextmenus,.dplayer-controller,.dplayer-controller-mask,.dplayer-bezel,.dplayer-menu',
    '{display:none!important;opacity:0!important;visibility:hidden!important;pointer-events:none!important;width:0!important;height:0!important;max-width:0!important;max-height:0!important;overflow:hidden!important;z-index:-9999!important;}',
    '.captions{z-index:5!important;pointer-events:none!important;}'
  ].join('');

  var CHROME_SELECTORS = [
    'media-controls', 'media-tooltip-group', 'media-time-slider', 'media-volume-slider',
    'media-play-button', 'media-seek-button', 'media-mute-button', 'media-captions-button',
    'media-fullscreen-button', 'media-pip-button', 'media-cast-button', 'media-time-group',
    'media-gesture', 'media-hotkey', 'media-status-announcer', 'media-volume-indicator',
    'media-status-indicator', 'media-seek-indicator', 'media-poster', 'media-buffering-indicator', 'google-cast',
    '.mobile-ctrl-icons', '.mobile-time-slider', '.vjs-input-feedback', '.vjs-feedback-island',
    '.vjs-feedback-bubble', '.vjs-center-play', '.vjs-play-button', '.vjs-slider', '.vjs-hold-surface',
    '.vjs-hold-speed', '.vjs-settings-drawer', '.vjs-remote-group', '.vjs-tooltip',
    '.settings-root', '.settings-panel', '.settings-trigger', '[data-interactive]', '[aria-busy="true"]',
    '.jw-controls', '.jw-overlays', '.jw-display-icon-container', '.vjs-control-bar', '.vjs-big-play-button',
    '.plyr__controls', '.plyr__control', '.plyr__overlay',
    '.art-bottom', '.art-control', '.art-layer-auto-playback', '.art-mask',
    '.dplayer-controller', '.dplayer-controller-mask', '.dplayer-bezel',
    '[class*="control-bar"]', '[class*="controlbar"]', '[class*="controls"]', '[id*="control-bar"]', '[id*="controls"]',
    '[class*="player-bar"]', '[class*="bottom-bar"]', '[class*="top-bar"]',
    '[class*="player-title"]', '[class*="video-title"]', '[class*="overlay-title"]', '[class*="episode-title"]',
    '[class*="watermark"]', '[class*="logo"]', '[class*="brand"]',
    '[class*="next-episode"]', '[class*="nextep"]', '[class*="recommend"]', '[class*="notice"]',
    '[class*="comment"]', '[class*="chat"]', '[class*="discuss"]',
    '[aria-label*="omment"]', '[aria-label*="hat"]', '[title*="omment"]', '[title*="hat"]',
    '[class*="popup"]', '[class*="ad-"]', '[id*="ad-"]'
  ];

  var INTERCEPTOR_SELECTORS = 'media-gesture, media-hotkey, .vjs-hold-surface, media-controls';

  var video = null;
  var hadVideo = false;
  var currentFit = 'fit';
  var subtitlesEnabled = true;
  var subtitleStyle = null;
  var scanPending = false;

  function pageRoot() { return document.head || document.documentElement; }

  function ensureStyle(id, css, rootScope) {
    var scope = rootScope || document;
    var container = rootScope || pageRoot();
    if (!container) { return; }
    var node = scope.getElementById ? scope.getElementById(id) : container.querySelector('#' + id);
    if (!node) {
      node = document.createElement('style');
      node.id = id;
      container.appendChild(node);
    }
    if (node.textContent !== css) { node.textContent = css; }
  }

  function applyFitCss(mode) {
    var f = String(mode || 'fit').toLowerCase();
    var objFit = 'contain';
    var transform = 'none';
    var aspect = 'unset';
    if (f === 'stretch' || f === 'fill') {
      objFit = 'fill';
    } else if (f === 'cover') {
      objFit = 'cover';
    } else if (f === 'zoom') {
      objFit = 'contain';
      transform = 'scale(1.16)';
    } else if (f === '16:9') {
      objFit = 'fill';
      aspect = '16 / 9';
    } else if (f === '4:3') {
      objFit = 'fill';
      aspect = '4 / 3';
    }
    var css = 'video, hlsjs-video video, dash-video video, .video-provider video {' +
      'width: 100% !important; height: 100% !important; max-width: 100% !important; max-height: 100% !important;' +
      'object-fit: ' + objFit + ' !important;' +
      'transform: ' + transform + ' !important;' +
      'transform-origin: center center !important;' +
      (aspect !== 'unset' ? ('aspect-ratio: ' + aspect + ' !important;') : '') +
      '}';
    ensureStyle('__zenith_fit', css);
    if (video && video.isConnected) {
      video.style.setProperty('object-fit', objFit, 'important');
      video.style.setProperty('width', '100%', 'important');
      video.style.setProperty('height', '100%', 'important');
      video.style.setProperty('transform', transform, 'important');
      video.style.setProperty('transform-origin', 'center center', 'important');
    }
  }

  function applySubtitlesState(enabled, styleSpec) {
    subtitlesEnabled = (enabled !== false && enabled !== 'false');
    if (styleSpec && typeof styleSpec === 'object') { subtitleStyle = styleSpec; } else { styleSpec = subtitleStyle; }
    var capCss = subtitlesEnabled
      ? '.captions, .jw-captions, .vjs-text-track-display, .plyr__captions { display: block !important; opacity: 1 !important; visibility: visible !important; pointer-events: none !important; }'
      : '.captions, .jw-captions, .vjs-text-track-display, .plyr__captions, video::-webkit-media-text-track-container, video::-webkit-media-text-track-display { display: none !important; opacity: 0 !important; visibility: hidden !important; }';
    if (styleSpec && typeof styleSpec === 'object') {
      var scale = Math.max(0.6, Math.min(2.2, (Number(styleSpec.fontSizeSp) || 16) / 16));
      var color = styleSpec.textColor || '#ffffff';
      var bg = styleSpec.bgColor || 'rgba(0,0,0,0.6)';
      var stroke = styleSpec.outline ? '1.5px' : '0px';
      var weight = styleSpec.bold ? '800' : '600';
      var pos = styleSpec.position === 'Top' ? '-72%' : (styleSpec.position === 'Middle' ? '-38%' : '-4%');
      capCss += ' media-container, .vjs-ejected, .captions {' +
        '--media-user-font-size: ' + scale.toFixed(2) + ' !important;' +
        '--media-user-text-color: ' + color + ' !important;' +
        '--media-user-text-bg: ' + bg + ' !important;' +
        '--media-user-text-stroke-width: ' + stroke + ' !important;' +
        '--media-user-font-weight: ' + weight + ' !important;' +
        '--media-user-caption-position: ' + pos + ' !important;' +
        '}';
    }
    ensureStyle('__zenith_subs', capCss);
    if (video && video.textTracks) {
      try {
        for (var i = 0; i < video.textTracks.length; i++) {
          var t = video.textTracks[i];
          if (t.kind === 'subtitles' || t.kind === 'captions') {
            t.mode = subtitlesEnabled ? 'showing' : 'disabled';
          }
        }
      } catch (e) {}
    }
  }

  function isCaptionNode(node) {
    if (!node || !node.tagName) { return false; }
    var tag = node.tagName.toUpperCase();
    if (tag === 'TRACK') { return true; }
    var cls = String(node.className || '').toLowerCase();
    return cls.indexOf('caption') >= 0 || cls.indexOf('subtitle') >= 0 || cls.indexOf('text-track') >= 0;
  }

  function collectVideos(scope, out) {
    try {
      var found = scope.querySelectorAll('video');
      for (var i = 0; i < found.length; i++) { out.push(found[i]); }
    } catch (e) {}
    try {
      var all = scope.querySelectorAll('*');
      for (var j = 0; j < all.length; j++) {
        if (all[j].shadowRoot) {
          ensureStyle('__zenith_hide', MEDIA_CSS, all[j].shadowRoot);
          collectVideos(all[j].shadowRoot, out);
        }
      }
    } catch (e) {}
    return out;
  }

  function pickVideo() {
    var list = collectVideos(document, []);
    var best = null;
    var bestScore = -1;
    for (var i = 0; i < list.length; i++) {
      var candidate = list[i];
      if (!candidate.isConnected) { continue; }
      var score = 0;
      if (candidate.currentSrc) { score += 2; }
      if (candidate.videoWidth) { score += 2; }
      if (candidate.duration && isFinite(candidate.duration)) { score += 1; }
      if (!candidate.paused) { score += 1; }
      if (score > bestScore) { bestScore = score; best = candidate; }
    }
    return best;
  }

  function hideNode(node) {
    if (!node || !node.style) { return; }
    node.style.setProperty('display', 'none', 'important');
    node.style.setProperty('opacity', '0', 'important');
    node.style.setProperty('visibility', 'hidden', 'important');
    node.style.setProperty('pointer-events', 'none', 'important');
  }

  function hideChrome() {
    ensureStyle('__zenith_hide', MEDIA_CSS);
    try {
      var interceptors = document.querySelectorAll(INTERCEPTOR_SELECTORS);
      for (var k = 0; k < interceptors.length; k++) {
        hideNode(interceptors[k]);
        if (interceptors[k].tagName && (interceptors[k].tagName.toLowerCase() === 'media-gesture' || interceptors[k].tagName.toLowerCase() === 'media-hotkey')) {
          interceptors[k].remove();
        }
      }
    } catch (e) {}

    for (var i = 0; i < CHROME_SELECTORS.length; i++) {
      var nodes;
      try { nodes = document.querySelectorAll(CHROME_SELECTORS[i]); } catch (e) { continue; }
      for (var j = 0; j < nodes.length; j++) {
        var node = nodes[j];
        if (!node || node === document.body || node === document.documentElement) { continue; }
        if (node.tagName === 'VIDEO' || node.tagName === 'SCRIPT' || node.tagName === 'STYLE' || node.tagName === 'LINK') { continue; }
        if (isCaptionNode(node)) { continue; }
        if (video && (video.contains(node) || node.contains(video))) { continue; }
        hideNode(node);
      }
    }

    // Ancestor-sibling sweep: from <video> up to <body>, hide any sibling branch that doesn't hold <video> or captions
    if (video && video.isConnected) {
      var anc = video;
      while (anc && anc !== document.body && anc !== document.documentElement) {
        var parent = anc.parentElement;
        if (!parent) { break; }
        if (parent.style) {
          parent.style.setProperty('border-radius', '0', 'important');
        }
        var children = parent.children;
        for (var c = 0; c < children.length; c++) {
          var sib = children[c];
          if (sib === anc) { continue; }
          var tag = (sib.tagName || '').toUpperCase();
          if (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'LINK' || tag === 'CANVAS' || tag === 'TRACK') { continue; }
          if (sib.contains && sib.contains(video)) { continue; }
          if (isCaptionNode(sib) || (sib.querySelector && sib.querySelector('.captions, .jw-captions, .vjs-text-track-display, .plyr__captions'))) {
            continue;
          }
          hideNode(sib);
        }
        anc = parent;
      }
    }
  }

  function extractChaptersAndBuffer() {
    var info = { b: 0, introStart: -1, introEnd: -1, outroStart: -1, outroEnd: -1 };
    if (!video || !video.isConnected) { return info; }
    try {
      if (video.buffered && video.buffered.length > 0) {
        var cur = video.currentTime || 0;
        for (var bi = 0; bi < video.buffered.length; bi++) {
          if (video.buffered.start(bi) <= cur + 1.5 && video.buffered.end(bi) >= cur) {
            info.b = video.buffered.end(bi);
            break;
          }
        }
        if (!info.b) { info.b = video.buffered.end(video.buffered.length - 1); }
      }
    } catch (e) {}
    try {
      var tracks = video.textTracks;
      if (tracks) {
        for (var ti = 0; ti < tracks.length; ti++) {
          var tr = tracks[ti];
          if (tr.kind === 'chapters' && tr.cues) {
            for (var ci = 0; ci < tr.cues.length; ci++) {
              var cue = tr.cues[ci];
              var label = String(cue.text || '').toLowerCase();
              if (label.indexOf('open') >= 0 || label.indexOf('intro') >= 0) {
                info.introStart = Math.round(cue.startTime);
                info.introEnd = Math.round(cue.endTime);
              } else if (label.indexOf('end') >= 0 || label.indexOf('outro') >= 0) {
                info.outroStart = Math.round(cue.startTime);
                info.outroEnd = Math.round(cue.endTime);
              }
            }
          }
        }
      }
    } catch (e) {}
    return info;
  }

  function report() {
    if (!video || !video.isConnected) {
      if (hadVideo) { post({ ready: false }); }
      return;
    }
    var total = video.duration;
    var src = video.currentSrc || video.src || '';
    if (!src) {
      try {
        var sources = video.querySelectorAll('source');
        if (sources.length > 0) { src = sources[sources.length - 1].src || ''; }
      } catch (e) {}
    }
    var extra = extractChaptersAndBuffer();
    post({
      ready: true,
      t: video.currentTime || 0,
      d: (total && isFinite(total)) ? total : 0,
      b: (extra.b && isFinite(extra.b)) ? extra.b : 0,
      introStart: extra.introStart,
      introEnd: extra.introEnd,
      outroStart: extra.outroStart,
      outroEnd: extra.outroEnd,
      playing: !video.paused && !video.ended,
      waiting: video.readyState < 3 && !video.paused,
      volume: (typeof video.volume === 'number') ? video.volume : 1,
      muted: !!video.muted,
      rate: video.playbackRate || 1,
      ended: !!video.ended,
      src: src,
      drm: !!(video.mediaKeys || (window.MediaSource && video.currentSrc && video.currentSrc.indexOf('blob:') === 0))
    });
  }

  function post(payload) {
    var raw = JSON.stringify(payload);
    try {
      if (window.AndroidPlayer && window.AndroidPlayer.postState) {
        window.AndroidPlayer.postState(raw);
        return;
      }
    } catch (e) {}
    try {
      if (window.parent && window.parent !== window) {
        window.parent.postMessage(JSON.stringify({ __zenith: payload }), '*');
      }
    } catch (e) {}
  }

  function broadcastCommand(name, arg) {
    var frames = document.querySelectorAll('iframe');
    for (var i = 0; i < frames.length; i++) {
      try {
        frames[i].contentWindow.postMessage(JSON.stringify({ __zenithCmd: name, arg: arg }), '*');
      } catch (e) {}
    }
  }

  function applyCommand(name, arg) {
    if (name === 'setFit') {
      currentFit = String(arg || 'fit').toLowerCase();
      applyFitCss(currentFit);
    } else if (name === 'setSubtitles') {
      applySubtitlesState(arg);
    } else if (name === 'setSubtitleStyle') {
      try {
        var parsed = (typeof arg === 'string') ? JSON.parse(arg) : arg;
        applySubtitlesState(parsed ? parsed.enabled : subtitlesEnabled, parsed);
      } catch (e) {}
    }
    if (!video || !video.isConnected) { return; }
    try {
      if (name === 'toggle') {
        if (video.paused) {
          var started = video.play();
          if (started && started.catch) { started.catch(function () {}); }
        } else {
          video.pause();
        }
      } else if (name === 'play') {
        var resumed = video.play();
        if (resumed && resumed.catch) { resumed.catch(function () {}); }
      } else if (name === 'pause') {
        video.pause();
      } else if (name === 'seek') {
        video.currentTime = Math.max(0, Number(arg) || 0);
      } else if (name === 'seekBy') {
        var limit = (video.duration && isFinite(video.duration)) ? video.duration : 1e9;
        video.currentTime = Math.max(0, Math.min(limit, (video.currentTime || 0) + (Number(arg) || 0)));
      } else if (name === 'setVolume') {
        video.volume = Math.max(0, Math.min(1, Number(arg)));
        if (video.volume > 0 && video.muted) { video.muted = false; }
      } else if (name === 'setMuted') {
        video.muted = (arg === true || arg === 'true');
      } else if (name === 'setRate') {
        video.playbackRate = Math.max(0.25, Math.min(4, Number(arg) || 1));
      }
    } catch (e) {}
    var hasVideo = !!(video && video.isConnected);
    post({
      diag: true,
      cmd: name,
      applied: hasVideo,
      playing: hasVideo ? !video.paused : false,
      t: hasVideo ? (video.currentTime || 0) : 0
    });
    report();
  }

  function tryAutoplay(target) {
    if (String(location.search || '').indexOf('autoplay=0') >= 0) { return; }
    if (!target || !target.paused) { return; }
    try {
      var p = target.play();
      if (p && p.catch) {
        p.catch(function () {
          try {
            target.muted = true;
            var mp = target.play();
            if (mp && mp.then) {
              mp.then(function () {
                window.setTimeout(function () { try { target.muted = false; } catch (e) {} }, 150);
              }).catch(function () {});
            }
          } catch (e2) {}
        });
      }
    } catch (e) {}
  }

  function bind(target) {
    var changed = (video !== target);
    video = target;
    if (!target.__zenithBound) {
      target.__zenithBound = true;
      var events = [
        'loadedmetadata', 'loadeddata', 'durationchange', 'timeupdate', 'progress',
        'play', 'pause', 'playing', 'waiting', 'canplay', 'canplaythrough',
        'seeking', 'seeked', 'volumechange', 'ratechange', 'ended', 'error', 'emptied'
      ];
      for (var i = 0; i < events.length; i++) {
        target.addEventListener(events[i], report, true);
      }
      target.addEventListener('canplay', function () {
        if (!target.__zenithAutoplayed) {
          target.__zenithAutoplayed = true;
          tryAutoplay(target);
        }
        hideChrome();
        report();
      }, true);
      if (target.readyState >= 2 && !target.__zenithAutoplayed) {
        target.__zenithAutoplayed = true;
        tryAutoplay(target);
      }
    }
    hadVideo = true;
    hideChrome();
    if (changed) {
      applyFitCss(currentFit);
      applySubtitlesState(subtitlesEnabled);
    }
    report();
  }

  function scan() {
    var candidate = pickVideo();
    if (candidate) { bind(candidate); }
  }

  function scheduleScan() {
    if (scanPending) { return; }
    scanPending = true;
    window.setTimeout(function () {
      scanPending = false;
      scan();
      hideChrome();
    }, 120);
  }

  function onMessage(event) {
    var data = null;
    try {
      data = (typeof event.data === 'string') ? JSON.parse(event.data) : event.data;
    } catch (e) { return; }
    if (!data) { return; }
    if (data.__zenith) {
      try {
        if (window.AndroidPlayer && window.AndroidPlayer.postState) {
          window.AndroidPlayer.postState(JSON.stringify(data.__zenith));
        }
      } catch (e) {}
      return;
    }
    if (data.__zenithCmd) {
      applyCommand(data.__zenithCmd, data.arg);
      broadcastCommand(data.__zenithCmd, data.arg);
    }
  }

  function diagnostics() {
    var videos = collectVideos(document, []);
    post({
      diag: true,
      url: String(location.href).substring(0, 140),
      isTop: (window.parent === window),
      frames: document.querySelectorAll('iframe').length,
      videos: videos.length,
      hasBridge: !!(window.AndroidPlayer && window.AndroidPlayer.postState),
      title: String(document.title).substring(0, 90)
    });
  }

  function start() {
    ensureStyle('__zenith_ads', AD_CSS);
    ensureStyle('__zenith_hide', MEDIA_CSS);
    applyFitCss(currentFit);
    hideChrome();
    scan();
    window.setTimeout(diagnostics, 2500);
    window.setTimeout(diagnostics, 9000);
    var target = document.documentElement || document.body;
    if (target && window.MutationObserver) {
      var observer = new MutationObserver(function () { scheduleScan(); });
      try {
        observer.observe(target, {
          childList: true,
          subtree: true,
          attributes: true,
          attributeFilter: ['class', 'style', 'data-visible', 'data-user-active', 'hidden']
        });
      } catch (e) {}
    }
    window.setInterval(function () {
      scan();
      hideChrome();
      if (video && video.isConnected) {
        report();
      }
    }, 600);
    window.addEventListener('message', onMessage);
  }

  window.__zenith = {
    cmd: function (name, arg) {
      applyCommand(name, arg);
      broadcastCommand(name, arg);
    },
    refresh: function () {
      scan();
      hideChrome();
      report();
    }
  };

  if (document.readyState === 'loading') {
    ensureStyle('__zenith_ads', AD_CSS);
    ensureStyle('__zenith_hide', MEDIA_CSS);
    document.addEventListener('DOMContentLoaded', start);
  } else {
    start();
  }
})();"""
}
