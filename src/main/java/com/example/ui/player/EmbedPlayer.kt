/*
 * Hosts an embed page inside a Compose-managed WebView whose own touch input is disabled, so the
 * page is driven by script and reports its state back through a bridge. Every request goes through
 * shouldInterceptRequest, where ad-token URLs get empty 204 replies and GET document requests go
 * to EmbedHijack.rewrite, while shouldOverrideUrlLoading limits navigations by scheme and, with ad
 * blocking on, by host. Each page load injects EmbedHijack.controllerScript, which sends JSON to
 * AndroidPlayer.postState, and that JSON is merged into the shared state on the main thread. The
 * WebView is handed to the controller when it is created, reloaded in update when the URL changes,
 * and torn down when the effect disposes.
 */
package com.example.ui.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * WebView-based embed player. Loads [embedUrl], blocks known ad hosts and popups,
 * rewrites document requests through [EmbedHijack] and reports playback state
 * from the injected controller script back into [state].
 */

internal val BLOCKED_AD_TOKENS = listOf(
    "acscdn.com", "aclib.js", "popads", "popcash",
    "adsterra", "onclickads", "propellerads",
    "doubleclick.net", "googlesyndication.com",
    "histats.com", "chatango",
)

/**
 * The WebView is built once in factory, so everything the clients read later must come from
 * updated state or from the captured parameters below.
 */
@Composable
fun EmbedPlayerView(
    embedUrl: String,
    wrapEmbeds: Boolean,
    state: MutableState<EmbedPlayerState>,
    controller: EmbedPlayerController,
    modifier: Modifier = Modifier,
    adBlockEnabled: Boolean = true,
) {
    // The clients are created only once, so rememberUpdatedState lets them read the latest
    // wrapEmbeds value without the WebView being rebuilt.
    val wrap by rememberUpdatedState(wrapEmbeds)
    // shouldInterceptRequest and shouldOverrideUrlLoading read this on every call, so toggling ad
    // blocking takes effect on the next request.
    val currentAdBlock by rememberUpdatedState(adBlockEnabled)

    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(android.graphics.Color.BLACK)

                // ──────── No native touch handling at all ────────
                // Touches and long-presses are swallowed so the click targets
                // painted by embedded sources can't be activated.
                isFocusable = false
                isFocusableInTouchMode = false
                isLongClickable = false
                setOnLongClickListener { true }
                setOnTouchListener { _, _ -> true }

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // Touches never reach the page, so no user gesture can happen, and media would
                    // never start if playback required one.
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    loadsImagesAutomatically = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // Together with the next line and onCreateWindow, this stops script from
                    // opening new windows.
                    setSupportMultipleWindows(false)
                    setJavaScriptCanOpenWindowsAutomatically(false)
                    allowFileAccess = false
                    allowContentAccess = false
                }

                // Deny popup windows silently.
                webChromeClient = object : WebChromeClient() {
                    // Returning false reports that no window was created, so the popup request is
                    // dropped.
                    override fun onCreateWindow(
                        view: WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message?,
                    ): Boolean = false
                }

                webViewClient = object : WebViewClient() {

                    /**
                     * Order of checks:
                     *   1. Non-http(s) requests pass through untouched.
                     *   2. Ad-host blocklist (when enabled): respond with a
                     *      synthesized empty 204.
                     *   3. Non-GET / non-document requests pass through untouched.
                     *   4. Documents are handed to `EmbedHijack.rewrite()`.
                     */
                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): WebResourceResponse? {
                        // A null request or URL returns null, which leaves loading to the
                        // WebView's default handling.
                        if (request == null) return null
                        val url = request.url?.toString() ?: return null
                        // The "http" prefix also matches https, so only other schemes such as
                        // data: or blob: skip the checks below.
                        if (!url.startsWith("http")) return null

                        // Ad-blocklist: any URL containing a blocked token gets an empty 204.
                        if (currentAdBlock) {
                            // Each token is matched as a substring anywhere in the lowercased URL,
                            // so "aclib.js" matches in a path and "popads" matches in a host or
                            // query.
                            val lower = url.lowercase()
                            if (BLOCKED_AD_TOKENS.any { lower.contains(it) }) {
                                // Answering with an empty 204 body stops the blocked request
                                // before it reaches the network.
                                return WebResourceResponse(
                                    "text/plain", "UTF-8", 204, "No Content",
                                    emptyMap(),
                                    "".byteInputStream(),
                                )
                            }
                        }

                        // Only GETs are interesting; POST/HEAD/OPTIONS pass through.
                        if (request.method != "GET") return null

                        // Only document requests are rewritten; subresources pass through.
                        if (!EmbedHijack.looksLikeDocument(request)) return null

                        // Only GET document requests get here. The current wrap value, the
                        // original headers and the main-frame flag are passed along, and the
                        // result is returned as the response.
                        return EmbedHijack.rewrite(
                            url,
                            request.requestHeaders,
                            request.isForMainFrame,
                            wrap,
                        )
                    }

                    // Returning true cancels the navigation and returning false lets the WebView
                    // load it.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // Block every non-http(s) scheme: intent://, market://, mailto:, etc.
                        val scheme = request?.url?.scheme?.lowercase() ?: ""
                        // When the request or scheme is null, the scheme becomes "" and the
                        // navigation is cancelled.
                        if (scheme != "http" && scheme != "https") return true
                        // With ad blocking on, main-frame navigations are limited to known player hosts.
                        if (currentAdBlock && request?.isForMainFrame == true) {
                            // A missing host becomes "", which matches no entry, so the navigation
                            // is cancelled.
                            val host = request.url?.host?.lowercase() ?: ""
                            val allowed = listOf("vidlink", "vidsrc", "tryembed", "megaplay", "kaido", "megacloud", "rabbitstream", "rapid-cloud", "streamwish", "filemoon", "jwplayer", "anikoto", "aniembed", "animex", "vidcloud", "viduki", "animegg", "anineko", "allanime", "gogoanime", "hianime", "zoro")
                            // Matching is by substring. For example, "player.megacloud.tv"
                            // contains "megacloud" and loads, while a host containing none of the
                            // entries is cancelled.
                            if (allowed.none { host.contains(it) }) return true
                        }
                        return false
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // The controller script is injected both when a page starts and when it finishes.
                        view?.evaluateJavascript(EmbedHijack.controllerScript, null)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // With this second injection the script runs twice per main-frame page, so
                        // it has to tolerate running again on the same page.
                        view?.evaluateJavascript(EmbedHijack.controllerScript, null)
                    }
                }

                // Bridge — the JS controller posts playback state here for the UI.
                addJavascriptInterface(object {
                    // Script calls arrive on a thread other than the main one, so the method only
                    // hands the JSON to the main looper.
                    @JavascriptInterface
                    fun postState(json: String) {
                        // Both reading and writing state.value happen on the main thread, so each
                        // merge starts from the latest value.
                        Handler(Looper.getMainLooper()).post {
                            try {
                                val obj = JSONObject(json)
                                // Messages flagged "diag" are dropped without touching state.
                                if (obj.optBoolean("diag", false)) return@post
                                val cur = state.value
                                // A missing key gives -1. toLong truncates, so 85.7 becomes 85.
                                val introStart = obj.optDouble("introStart", -1.0).toLong()
                                val introEnd = obj.optDouble("introEnd", -1.0).toLong()
                                val outroStart = obj.optDouble("outroStart", -1.0).toLong()
                                val outroEnd = obj.optDouble("outroEnd", -1.0).toLong()
                                // ready and waiting fall back to false when absent, while the
                                // other fields keep their current values. An intro or outro range
                                // is accepted only when start >= 0 and end > start: for example 85
                                // to 170 is stored, but -1 to 170 keeps the old range.
                                state.value = cur.copy(
                                    ready = obj.optBoolean("ready", false),
                                    playing = obj.optBoolean("playing", cur.playing),
                                    buffering = obj.optBoolean("waiting", false),
                                    positionSec = obj.optDouble("t", cur.positionSec.toDouble()).toLong(),
                                    durationSec = obj.optDouble("d", cur.durationSec.toDouble()).toLong(),
                                    bufferedSec = obj.optDouble("b", cur.bufferedSec.toDouble()).toLong(),
                                    introStartSec = if (introEnd > introStart && introStart >= 0) introStart else cur.introStartSec,
                                    introEndSec = if (introEnd > introStart && introStart >= 0) introEnd else cur.introEndSec,
                                    outroStartSec = if (outroEnd > outroStart && outroStart >= 0) outroStart else cur.outroStartSec,
                                    outroEndSec = if (outroEnd > outroStart && outroStart >= 0) outroEnd else cur.outroEndSec,
                                    muted = obj.optBoolean("muted", cur.muted),
                                    volume = obj.optDouble("volume", cur.volume.toDouble()).toFloat(),
                                    detectedSource = obj.optString("src", "").let { if (it.startsWith("http")) it else null } ?: cur.detectedSource,
                                    drmOrMse = obj.optBoolean("drm", cur.drmOrMse),
                                )
                            } catch (_: Throwable) {}
                        }
                    }
                }, "AndroidPlayer")

                // With a blank URL nothing loads and tag stays null, so the first non-blank URL is
                // loaded later by update.
                if (embedUrl.isNotBlank()) {
                    // The tag records the loaded URL so update can tell when it has changed.
                    tag = embedUrl
                    loadUrl(embedUrl)
                }

                // Giving the view to the controller lets it drive the player and lets onDispose
                // find the view for teardown.
                controller.webView = this
            }
        },
        update = { webView ->
            if (embedUrl.isNotBlank() && webView.tag != embedUrl) {
                // update runs on recomposition but reloads only when the URL differs from the tag,
                // so a recomposition with the same URL does not restart playback.
                webView.tag = embedUrl
                // The state is reset before the new page loads, so values from the previous page
                // are not merged into the new one.
                state.value = EmbedPlayerState()
                webView.loadUrl(embedUrl)
            }
        },
    )

    // Keyed on controller, so teardown runs when the view leaves composition or a different
    // controller is passed.
    DisposableEffect(controller) {
        onDispose {
            controller.webView?.apply {
                stopLoading()
                // Navigate away before destroying so in-flight loads are cut off.
                loadUrl("about:blank")
                // destroy comes last, after pausing and detaching children, and the view must not
                // be used after it.
                onPause()
                removeAllViews()
                destroy()
            }
            // The reference is cleared so the controller never reaches the destroyed WebView.
            controller.webView = null
        }
    }
}

/**
 * remember keeps the same controller across recompositions, so the DisposableEffect key stays
 * stable and teardown does not run on every recomposition.
 */
@Composable
fun rememberEmbedPlayerController(): EmbedPlayerController = remember { EmbedPlayerController() }
