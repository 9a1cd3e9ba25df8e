/*
 * Hosts the app's single Compose screen. On creation it parses any deep link, installs a global
 * Coil image loader with animated-image and SVG decoders, builds the repository, and renders the
 * themed app from settings streamed by that repository. A lifecycle observer measures foreground
 * time as elapsed-realtime deltas: ON_START launches a ticker that reports capped seconds every 15
 * seconds, ON_STOP flushes the remainder and stamps the background time, and ON_DESTROY cancels
 * the scope. Deep links from the launch intent and later intents are held in Compose state until
 * the UI reports them handled.
 */
package com.example

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import com.example.data.repository.AnimeRepository
import com.example.data.util.DeepLinkTarget
import com.example.data.util.ShareUtils
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new deep link recomposes MainApp; it is reset to null through
     * onDeepLinkConsumed so one target is handled once.
     */
    private var deepLinkTargetState by mutableStateOf<DeepLinkTarget?>(null)

    /** Coroutine scope for usage tracking; cancelled when the activity is destroyed. */
    private val usageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Monotonic marker for foreground accounting; not affected by wall-clock changes. */
    internal var lastUsageTickElapsedMs: Long = 0L
    /**
     * Ticker for the current foreground stretch; null while stopped, and cancelled before a
     * replacement starts so one ticker at a time advances lastUsageTickElapsedMs.
     */
    private var usageTickerJob: Job? = null

    /**
     * When the last [Lifecycle.Event.ON_STOP] ran; used to decide whether this
     * [Lifecycle.Event.ON_START] starts a new session.
     * 0L = not backgrounded yet.
     */
    private var lastBackgroundedElapsedMs: Long = 0L

    /**
     * Set in [Lifecycle.Event.ON_START] when this is the first start or the app was in the
     * background for more than a minute; consumed by the usage ticker coroutine.
     */
    internal var pendingSessionIncrement: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Null when the launch intent carries no recognized link.
        deepLinkTargetState = ShareUtils.parseDeepLink(intent)

        // Global GIF and SVG decoders for Coil
        val context = applicationContext
        val imageLoader = ImageLoader.Builder(context)
            .components {
                // ImageDecoderDecoder uses the platform ImageDecoder, present from API 28; older
                // devices decode GIFs with GifDecoder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
                add(SvgDecoder.Factory())
            }
            .build()
        Coil.setImageLoader(imageLoader)

        val repo = AnimeRepository(applicationContext)

        // ⏱️ USAGE TRACKER: Delta-time tracking (not counting pauses/background throttling).
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    val now = SystemClock.elapsedRealtime()
                    // Example: stopped at 100000 ms and restarted at 130000 ms gives 30000, so the
                    // session continues; a restart at 170000 ms gives 70000, which starts a new
                    // session. A gap of exactly 60000 ms does not count.
                    pendingSessionIncrement = lastBackgroundedElapsedMs == 0L ||
                        (now - lastBackgroundedElapsedMs) > 60000L
                    // Moving the marker to now keeps the background gap since ON_STOP out of the
                    // first tick.
                    lastUsageTickElapsedMs = now
                    usageTickerJob?.cancel()
                    usageTickerJob = usageScope.launch {
                        if (pendingSessionIncrement) {
                            pendingSessionIncrement = false
                            // Zero seconds with isNewSession set records only the session start.
                            repo.recordAppUsage(0L, isNewSession = true)
                        }
                        while (isActive) {
                            delay(15000L)
                            val nowElapsed = SystemClock.elapsedRealtime()
                            // Integer division drops sub-second parts, and the marker then jumps
                            // to nowElapsed, so 15400 ms gives 15 s and the 400 ms are lost. The
                            // cap turns a tick delayed by throttling, such as 90 s, into 60 s.
                            val foregroundSeconds = ((nowElapsed - lastUsageTickElapsedMs) / 1000L)
                                .coerceIn(0L, 60L)
                            lastUsageTickElapsedMs = nowElapsed
                            if (foregroundSeconds > 0L) {
                                repo.recordAppUsage(foregroundSeconds, isNewSession = false)
                            }
                        }
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    usageTickerJob?.cancel()
                    usageTickerJob = null
                    val stopElapsed = SystemClock.elapsedRealtime()
                    // Time since the last tick; stopping 9400 ms after it gives 9 s, and under
                    // 1000 ms gives 0, so nothing is written.
                    val remainder = ((stopElapsed - lastUsageTickElapsedMs) / 1000L)
                        .coerceIn(0L, 60L)
                    lastUsageTickElapsedMs = stopElapsed
                    // Read by the next ON_START to decide whether it begins a new session.
                    lastBackgroundedElapsedMs = stopElapsed
                    if (remainder > 0L) {
                        // Launched on usageScope rather than the ticker job, so the cancel above
                        // does not stop this write.
                        usageScope.launch {
                            repo.recordAppUsage(remainder, isNewSession = false)
                        }
                    }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    usageTickerJob?.cancel()
                    usageScope.cancel()
                }
                else -> Unit
            }
        })

        setContent {
            // The settings manager's current value serves as the initial state, so the first
            // composition has settings before the flow emits.
            val settings by repo
                .settings
                .collectAsState(repo.settingsManager.settings)

            // 🔥 Real-time Screenshot & Screen Recording Secure Protection sync
            LaunchedEffect(settings.blockScreenshots) {
                // The effect is keyed on blockScreenshots, so it runs again only when that value
                // changes; FLAG_SECURE keeps the window out of screenshots and recordings.
                if (settings.blockScreenshots) {
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE,
                    )
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }

            // 🔥 Real-time sync for Exclude app from Recently Opened (Recents) Screen
            LaunchedEffect(settings.hideFromRecents) {
                try {
                    // Only the first app task is updated; any failure is swallowed so a settings
                    // change cannot crash the screen.
                    val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    val task = am?.appTasks?.firstOrNull()
                    task?.setExcludeFromRecents(settings.hideFromRecents)
                } catch (e: Throwable) {
                    // Ignored when the task can't be updated
                }
            }

            MyApplicationTheme(
                themeAccent = settings.themeAccent,
                amoled = settings.amoledMode,
                appSettings = settings,
            ) {
                // onDeepLinkConsumed clears the pending target once MainApp has acted on it.
                MainApp(
                    repository = repo,
                    settings = settings,
                    deepLinkTarget = deepLinkTargetState,
                    onDeepLinkConsumed = { deepLinkTargetState = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        // An intent without a recognized link leaves any pending target unchanged.
        val parsed = ShareUtils.parseDeepLink(intent) ?: return
        deepLinkTargetState = parsed
    }
}
