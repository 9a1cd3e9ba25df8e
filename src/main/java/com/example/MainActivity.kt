/*
 * Hosts the app's single Compose screen. On creation it parses any deep link, installs a global
 * Coil image loader with animated-image and SVG decoders, builds the repository, and renders the
 * themed app from settings streamed by that repository. A lifecycle observer measures foreground
 * time as elapsed-realtime deltas: ON_START launches a ticker that reports capped seconds every 15
 * seconds, ON_STOP flushes the remainder and stamps the background time, and ON_DESTROY cancels
 * the scope. Deep links from the launch intent and later intents are held in Compose state until
 * the UI reports them handled.
 *
 * MainApp builds the app's root Compose UI: one navigation host that maps every screen route to its
 * composable, a bottom bar shown only on five top-level tabs, and a splash overlay drawn above
 * everything. All screens share the same repository and NavController, and screens never navigate
 * themselves; they raise callbacks that this function turns into navigate or popBackStack calls.
 * Three launch-time effects run beside the UI: opening a deep-linked title, a wipe followed by
 * optional watchlist import, and a notification permission request. The splash flag is the only
 * local UI state; a deep link turns it off, and so does the splash's own finish callback.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.data.util.DeepLinkTarget
import com.example.data.util.ShareUtils
import com.example.ui.components.BottomNavBar
import com.example.ui.details.AnimeDetailsScreen
import com.example.ui.download.DownloadScreen
import com.example.ui.home.HomeScreen
import com.example.ui.mylist.MyListScreen
import com.example.ui.navigation.Screen
import com.example.ui.notifications.NotificationsScreen
import com.example.ui.player.PlayerScreen
import com.example.ui.profile.ProfileScreen
import com.example.ui.profile.UsageStatsScreen
import com.example.ui.profile.getEffectiveAvatarModel
import com.example.ui.schedule.ScheduleScreen
import com.example.ui.search.SearchScreen
import com.example.ui.settings.ConfirmationsSettingsScreen
import com.example.ui.settings.CustomizationPlaygroundScreen
import com.example.ui.settings.DownloadSettingsScreen
import com.example.ui.settings.LibrarySettingsScreen
import com.example.ui.settings.NotificationSettingsScreen
import com.example.ui.settings.PlayerSettingsScreen
import com.example.ui.settings.SubtitleSettingsScreen
import com.example.ui.sync.MalSyncScreen
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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
                            val foregroundSeconds = synchronized(this@MainActivity) {
                                val nowElapsed = SystemClock.elapsedRealtime()
                                // Integer division drops sub-second parts, and the marker then jumps
                                // to nowElapsed, so 15400 ms gives 15 s and the 400 ms are lost. The
                                // cap turns a tick delayed by throttling, such as 90 s, into 60 s.
                                val seconds = ((nowElapsed - lastUsageTickElapsedMs) / 1000L)
                                    .coerceIn(0L, 60L)
                                lastUsageTickElapsedMs = nowElapsed
                                seconds
                            }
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
                    val remainder = synchronized(this@MainActivity) {
                        ((stopElapsed - lastUsageTickElapsedMs) / 1000L)
                            .coerceIn(0L, 60L)
                            .also { lastUsageTickElapsedMs = stopElapsed }
                    }
                    // Read by the next ON_START to decide whether it begins a new session.
                    lastBackgroundedElapsedMs = stopElapsed
                    if (remainder > 0L) {
                        // Launched outside the ticker job and the scope's job, so neither the
                        // cancel above nor the scope cancel at destroy stops this write.
                        usageScope.launch(NonCancellable) {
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

/**
 * Hosts the app shell: sets up navigation, the bottom bar and the splash overlay, starts the
 * launch-time effects, and raises onDeepLinkConsumed once a deep-link target has been handled.
 */
@Composable
fun MainApp(
    repository: AnimeRepository,
    settings: AppSettings,
    deepLinkTarget: DeepLinkTarget? = null,
    onDeepLinkConsumed: () -> Unit = {}
) {
    // Remembered so the same controller and back stack survive recomposition; every route lambda
    // below closes over this one instance.
    val navController = rememberNavController()
    // Collecting the back stack as state makes MainApp recompose on every navigation, which is
    // what keeps showBottomBar and the bar's highlighted tab current.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, with placeholders rather than filled-in arguments,
    // and it is null before the graph is set. So only exact tab routes match bottomBarRoutes, and
    // the bar stays hidden while currentRoute is null.
    val currentRoute = navBackStackEntry?.destination?.route
    
    // Track if the welcome intro splash is still displaying
    var showSplash by remember { mutableStateOf(deepLinkTarget == null) }

    // Read once per composition and shared by the Scaffold container and the inner Box, so both
    // layers paint the same colour.
    val bgColor = androidx.compose.material3.MaterialTheme.colorScheme.background
    // Fade length in milliseconds for every NavHost transition: 220 normally, and 0 with
    // reduceAnimations, which makes screen changes instant. The splash fades below use their own
    // fixed timings.
    val animDuration = if (settings.reduceAnimations) 0 else 220

    // Open the deep-linked title (and episode, if given) directly, skipping the splash
    androidx.compose.runtime.LaunchedEffect(deepLinkTarget) {
        // Keyed on deepLinkTarget, so the effect restarts whenever a different target object
        // arrives; a null target does nothing. Details is pushed before Player so that Back from
        // the player lands on the title page. launchSingleTop stops a repeated link from stacking
        // a second copy of the same top screen.
        deepLinkTarget?.let { target ->
            showSplash = false
            // The NavHost sits in the Scaffold's content, which is composed after this effect may
            // start; waiting for its first back stack entry means the graph is set before navigating.
            navController.currentBackStackEntryFlow.first()
            navController.navigate(Screen.Details.createRoute(target.animeId)) {
                launchSingleTop = true
            }
            // Only a positive episode number opens the player. For example, episode 3 pushes
            // Details then Player, while a null, zero or negative episode stops at Details.
            if (target.episodeNumber != null && target.episodeNumber > 0) {
                // A blank default language falls back to "sub", the same rule the Home and
                // Download callbacks apply.
                val lang = settings.defaultLanguage.ifBlank { "sub" }
                navController.navigate(Screen.Player.createRoute(target.animeId, target.episodeNumber, lang)) {
                    launchSingleTop = true
                }
            }
            // Called only after both navigate calls. If the caller then clears its target to null,
            // the effect restarts with null and does nothing more.
            onDeepLinkConsumed()
        }
    }

    // Keyed on Unit, so it runs once each time MainApp enters composition and is cancelled if it
    // leaves. The wipe is awaited before settings are read, so the import below always runs after
    // it.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Fresh start: wipe cached data, then optionally auto-sync the linked watchlists.
        repository.freshStartWipe()
        // Reads a fresh settings snapshot from the repository's settings manager instead of the
        // settings parameter, and every check below uses that snapshot.
        val initialSettings = repository.settingsManager.settings
        if (!initialSettings.autoSyncOnOpen) return@LaunchedEffect
        // Usernames are trimmed, so one made only of spaces counts as empty and skips that
        // service.
        val malUser = initialSettings.malUsername.trim()
        if (malUser.isNotEmpty()) {
            // The MyAnimeList and AniList imports run one after the other, each in its own try. An
            // exception in one therefore never stops the other, and a failed Result is dropped
            // quietly because only onSuccess is handled.
            try {
                repository.malSyncService.importFromMyAnimeList(malUser).onSuccess { items ->
                    repository.importWatchlist(items, eraseExisting = false)
                }
            } catch (e: Exception) {
                // Auto-sync is best effort
            }
        }
        // The AniList import runs after the MyAnimeList one has finished, whatever its outcome,
        // and feeds the same importWatchlist call with the same flag.
        val alUser = initialSettings.anilistUsername.trim()
        if (alUser.isNotEmpty()) {
            try {
                repository.malSyncService.importFromAniList(alUser).onSuccess { items ->
                    repository.importWatchlist(items, eraseExisting = false)
                }
            } catch (e: Exception) {
                // Auto-sync is best effort
            }
        }
    }

    // Ask for POST_NOTIFICATIONS on Android 13+ so download alerts can be shown.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The launcher has to be registered during composition, on every pass and without conditions;
    // the effect below only launches it. A denial shows a long toast, and a grant shows nothing.
    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = { isGranted: Boolean ->
            if (!isGranted) {
                // Uses the context captured from LocalContext when the launcher was created.
                android.widget.Toast.makeText(
                    context,
                    "Notifications are off — turn them on in system settings to get download alerts",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    )

    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // skip the request entirely. Checking first means the system dialog appears only while the
    // permission is not yet granted.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                context, 
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // The five tab routes that show the bottom bar. Any route left out of this list hides the bar,
    // including every settings, search, details and player screen.
    val bottomBarRoutes = listOf(
        Screen.Home.route,
        Screen.Schedule.route,
        Screen.MyList.route,
        Screen.Download.route,
        Screen.Profile.route
    )
    // Example: on Home this is true; after pushing Details it is false, so the bar disappears and
    // the bottom padding drops to zero.
    val showBottomBar = currentRoute in bottomBarRoutes

    // The Scaffold holds the global background.
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // With zero content window insets, innerPadding only reserves the bottom bar's height, and
        // that value is then used as the bottom padding of the content box.
        androidx.compose.material3.Scaffold(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            bottomBar = {
                if (showBottomBar) {
                    // The avatar is worked out from the stored path and URL on each recomposition
                    // while the bar is visible.
                    val avatarModel = getEffectiveAvatarModel(settings.avatarPath, settings.avatarUrl)
                    // Tapping the tab already on screen is ignored. Any other tab pops back to
                    // Home and saves the popped screens' state, restores that tab's saved state if
                    // it has any, and reuses the top entry instead of stacking a duplicate.
                    BottomNavBar(
                        currentRoute = currentRoute.orEmpty(),
                        onNavigate = { route ->
                            if (route != currentRoute) {
                                // Example: on Schedule, tapping My List pops Schedule (its state
                                // is saved) and pushes My List above Home. Tapping Schedule later
                                // brings back its saved state. Tapping Home leaves only Home,
                                // reused through launchSingleTop.
                                navController.navigate(route) {
                                    popUpTo(Screen.Home.route) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                        avatarModel = avatarModel
                    )
                }
            },
            containerColor = bgColor,
            contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            val bottomPad = if (showBottomBar) innerPadding.calculateBottomPadding() else 0.dp
            
            // Background plus bottom padding so content isn't hidden behind the bottom bar
            androidx.compose.foundation.layout.Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .background(bgColor)
                    .padding(bottom = bottomPad),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // Home is both the start destination and the popUpTo anchor for tab switches, so
                // it always stays at the bottom of the stack. All four transitions use the same
                // fade length, animDuration.
                NavHost(
                    navController = navController,
                    startDestination = Screen.Home.route,
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    enterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(animDuration)) },
                    exitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(animDuration)) },
                    popEnterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(animDuration)) },
                    popExitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(animDuration)) }
                ) {
                    // Home's resume callback sends the player the default language, with the same
                    // blank-to-"sub" rule used for deep links.
                    composable(Screen.Home.route) {
                        HomeScreen(
                            repository = repository,
                            onAnimeClick = { animeId ->
                                navController.navigate(Screen.Details.createRoute(animeId))
                            },
                            onResumeClick = { animeId, episodeNum ->
                                val lang = settings.defaultLanguage.ifBlank { "sub" }
                                navController.navigate(Screen.Player.createRoute(animeId, episodeNum, lang))
                            },
                            onSearchClick = {
                                navController.navigate(Screen.Search.route)
                            },
                            onNotificationsClick = {
                                navController.navigate(Screen.Notifications.route)
                            }
                        )
                    }
                    // Schedule and My List offer the same two exits: a title opens Details and the
                    // search action pushes Search.
                    composable(Screen.Schedule.route) {
                        ScheduleScreen(
                            repository = repository,
                            onAnimeClick = { animeId -> navController.navigate(Screen.Details.createRoute(animeId)) },
                            onSearchClick = { navController.navigate(Screen.Search.route) }
                        )
                    }
                    composable(Screen.MyList.route) {
                        MyListScreen(
                            repository = repository,
                            onAnimeClick = { animeId -> navController.navigate(Screen.Details.createRoute(animeId)) },
                            onSearchClick = { navController.navigate(Screen.Search.route) }
                        )
                    }
                    // Local playback opens the player with the default language. The Download
                    // route is also reached from Notifications, through a plain navigate with no
                    // popUpTo, and it still shows the bar because its route is a tab route.
                    composable(Screen.Download.route) {
                        DownloadScreen(
                            repository = repository,
                            onWatchLocal = { animeId, episodeNum ->
                                val lang = settings.defaultLanguage.ifBlank { "sub" }
                                navController.navigate(Screen.Player.createRoute(animeId, episodeNum, lang))
                            },
                            onBrowseClick = {
                                navController.navigate(Screen.Search.route)
                            }
                        )
                    }
                    // Every Profile callback pushes one non-tab route, so the bar hides while that
                    // screen is open and Back returns to Profile.
                    composable(Screen.Profile.route) {
                        ProfileScreen(
                            repository = repository,
                            onUsageStatsClick = {
                                navController.navigate(Screen.UsageStats.route)
                            },
                            onSyncAnalyticsClick = {
                                navController.navigate(Screen.MalSync.route)
                            },
                            onPlayerSettingsClick = {
                                navController.navigate(Screen.PlayerSettings.route)
                            },
                            onSubtitleSettingsClick = {
                                navController.navigate(Screen.SubtitleSettings.route)
                            },
                            onDownloadSettingsClick = {
                                navController.navigate(Screen.DownloadSettings.route)
                            },
                            onLibrarySettingsClick = {
                                navController.navigate(Screen.LibrarySettings.route)
                            },
                            onNotificationSettingsClick = {
                                navController.navigate(Screen.NotificationSettings.route)
                            },
                            onConfirmationsSettingsClick = {
                                navController.navigate(Screen.ConfirmationsSettings.route)
                            },
                            onPlaygroundClick = {
                                navController.navigate(Screen.CustomizationPlayground.route)
                            }
                        )
                    }

                    // Usage stats can open a title's Details on top of itself; its back action
                    // just pops the stack.
                    composable(Screen.UsageStats.route) {
                        UsageStatsScreen(
                            repository = repository,
                            onBack = {
                                navController.popBackStack()
                            },
                            onTitleClick = { animeId ->
                                navController.navigate(Screen.Details.createRoute(animeId))
                            }
                        )
                    }

                    // The sync screen's only exit is popping back to the screen below it, normally
                    // Profile.
                    composable(Screen.MalSync.route) {
                        MalSyncScreen(
                            repository = repository,
                            onBack = {
                                navController.popBackStack()
                            }
                        )
                    }

                    // Player settings can also open the customization playground, so that screen
                    // is reachable both from here and from Profile.
                    composable(Screen.PlayerSettings.route) {
                        PlayerSettingsScreen(
                            repository = repository,
                            onBackClick = {
                                navController.popBackStack()
                            },
                            onOpenLayoutPlayground = {
                                navController.navigate(Screen.CustomizationPlayground.route)
                            }
                        )
                    }

                    // The playground only pops on back, so it returns to whichever screen opened
                    // it.
                    composable(Screen.CustomizationPlayground.route) {
                        CustomizationPlaygroundScreen(
                            repository = repository,
                            onBack = {
                                navController.popBackStack()
                            }
                        )
                    }

                    // Like the settings routes that follow, subtitle settings has no forward
                    // navigation and leaves only by popping.
                    composable(Screen.SubtitleSettings.route) {
                        SubtitleSettingsScreen(
                            repository = repository,
                            onBackClick = {
                                navController.popBackStack()
                            }
                        )
                    }

                    composable(Screen.DownloadSettings.route) {
                        DownloadSettingsScreen(
                            repository = repository,
                            onBack = { navController.popBackStack() }
                        )
                    }

                    composable(Screen.LibrarySettings.route) {
                        LibrarySettingsScreen(
                            repository = repository,
                            onBackClick = { navController.popBackStack() }
                        )
                    }

                    composable(Screen.NotificationSettings.route) {
                        NotificationSettingsScreen(
                            repository = repository,
                            onBackClick = { navController.popBackStack() }
                        )
                    }

                    composable(Screen.ConfirmationsSettings.route) {
                        ConfirmationsSettingsScreen(
                            repository = repository,
                            onBackClick = { navController.popBackStack() }
                        )
                    }

                    // Search pushes Details on top of itself, so Back from a result's Details
                    // returns to the search screen.
                    composable(Screen.Search.route) {
                        SearchScreen(
                            repository = repository,
                            onAnimeClick = { animeId -> navController.navigate(Screen.Details.createRoute(animeId)) },
                            onBack = { navController.popBackStack() }
                        )
                    }

                    // Notifications can push Details or the Download tab route onto the current
                    // stack.
                    composable(Screen.Notifications.route) {
                        NotificationsScreen(
                            repository = repository,
                            onBack = { navController.popBackStack() },
                            onAnimeClick = { animeId -> navController.navigate(Screen.Details.createRoute(animeId)) },
                            onDownloadsClick = { navController.navigate(Screen.Download.route) }
                        )
                    }

                    // A missing animeId becomes an empty string and is still passed to the details
                    // screen. Related titles push another Details entry without launchSingleTop,
                    // so several Details pages can stack up.
                    composable(
                        route = Screen.Details.route,
                        arguments = listOf(
                            navArgument("animeId") { type = NavType.StringType }
                        )
                    ) { backStackEntry ->
                        val animeId = backStackEntry.arguments?.getString("animeId") ?: ""
                        AnimeDetailsScreen(
                            animeId = animeId,
                            repository = repository,
                            onBack = {
                                navController.popBackStack()
                            },
                            onWatchClick = { id, epNum, lang ->
                                navController.navigate(Screen.Player.createRoute(id, epNum, lang))
                            },
                            onRelatedAnimeClick = { selectedId ->
                                navController.navigate(Screen.Details.createRoute(selectedId))
                            }
                        )
                    }

                    // The player route declares three typed arguments: the title id, an Int
                    // episode number and a language string.
                    composable(
                        route = Screen.Player.route,
                        arguments = listOf(
                            navArgument("animeId") { type = NavType.StringType },
                            navArgument("episodeNumber") { type = NavType.IntType },
                            navArgument("language") { type = NavType.StringType }
                        )
                    ) { backStackEntry ->
                        val animeId = backStackEntry.arguments?.getString("animeId") ?: ""
                        // getInt already returns an Int, so episode 1 and language "sub" are used
                        // only when the whole arguments bundle is null.
                        val episodeNum = backStackEntry.arguments?.getInt("episodeNumber") ?: 1
                        val language = backStackEntry.arguments?.getString("language") ?: "sub"
                        // Picking an episode target pushes that title's Details above the player
                        // instead of popping back, so Back from there returns to the player.
                        PlayerScreen(
                            animeId = animeId,
                            episodeNumber = episodeNum,
                            language = language,
                            repository = repository,
                            onBack = {
                                navController.popBackStack()
                            },
                            onEpisodeClick = { targetAnimeId ->
                                navController.navigate(Screen.Details.createRoute(targetAnimeId))
                            }
                        )
                    }
                }
            }
        }

        // Drawn after the Scaffold in the same Box, so it covers the UI while the NavHost composes
        // Home underneath. It fades in over 150 ms and leaves with a 400 ms fade plus a slight
        // zoom, whatever reduceAnimations is set to.
        androidx.compose.animation.AnimatedVisibility(
            visible = showSplash,
            enter = androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(150)),
            exit = androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(400)) + 
                androidx.compose.animation.scaleOut(targetScale = 1.05f)
        ) {
            // When the splash reports it has finished, showSplash turns false and the exit
            // animation above runs.
            com.example.ui.splash.AnimatedSplashScreen(
                onSplashFinished = { showSplash = false }
            )
        }
    }
}
