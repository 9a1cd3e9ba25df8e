/*
 * Shows a day-by-day airing schedule with a scrollable strip of fifteen dates centred on today,
 * and a list of what airs on the chosen day. Picking a day changes selectedDayIndex, which changes
 * selectedDay and its startOfDaySec. That key restarts the LaunchedEffect, which hands the shared
 * cache, loading flag and currentItems holders to loadSchedule. The refresh button passes the same
 * holders to refreshSchedule. The body then draws a spinner, an empty message or the list from
 * those holders, and a non-null selectedQuickActionAnime opens a dialog on top whose actions run
 * repository calls in the remembered scope. Each entry is an AiringTimelineRow, whose reminder
 * button flips the stored reminder and arms or cancels its alarm through ReminderReceiver.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.utils.ReminderReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ScheduleScreen - Displays the airing schedule for a selected day.
 */
@Composable
fun ScheduleScreen(
    repository: AnimeRepository,
    onAnimeClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept for the Toasts below and handed to the list and quick-action helpers, which run outside
    // composition.
    val context = LocalContext.current
    // Tied to this screen's composition, so coroutines started from clicks and helpers are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val themeAccent = LocalThemeAccent.current

    // 1. Initialize calendar-aware dates (7 days back, today, and 7 days forward = 15 days)
    val days = remember {
        // Built once inside remember, so the dates stay fixed while the screen lives; a screen
        // left open past midnight keeps the old "today".
        val list = mutableListOf<CalendarDay>()
        // Locale.ENGLISH keeps names and digits the same on every device, so the ISO string always
        // has the yyyy-MM-dd shape with ASCII digits.
        val dayFormat = SimpleDateFormat("EEE", Locale.ENGLISH) // Sun, Mon, Tue...
        val dateNumFormat = SimpleDateFormat("d", Locale.ENGLISH) // 18, 19, 20...
        val isoFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        // The offsets -7..7 map to list indices 0..14, so offset -7 is index 0 and offset 0
        // (today) is index 7. That is why the selection starts at 7.
        for (offset in -7..7) {
            // Each pass takes a fresh Calendar in the default time zone and moves it by the
            // offset. Passing a month or year edge is handled by Calendar.add.
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, offset)
            
            val nameStr = dayFormat.format(cal.time)
            val numStr = dateNumFormat.format(cal.time)
            val isToday = (offset == 0)
            val isoDate = isoFormat.format(cal.time)

            // Calculate midnight and 23:59:59 seconds for the day
            val startCal = Calendar.getInstance().apply {
                time = cal.time
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The last millisecond of the same day. After the integer division by 1000 below, this
            // becomes the day's final whole second, so on a normal 24-hour day endOfDaySec −
            // startOfDaySec = 86399.
            val endCal = Calendar.getInstance().apply {
                time = cal.time
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }

            // Seconds since the epoch are stored instead of milliseconds. The division truncates,
            // so midnight's .000 and the end's .999 both drop to whole seconds.
            list.add(
                CalendarDay(
                    dayName = nameStr,
                    dayNumber = numStr,
                    fullDate = isoDate,
                    isToday = isToday,
                    startOfDaySec = startCal.timeInMillis / 1000L,
                    endOfDaySec = endCal.timeInMillis / 1000L
                )
            )
        }
        // The remember block returns the filled list; the order is oldest to newest, matching the
        // indices above.
        list
    }

    // Holds an index into days, not a day, so the list and the selection have to keep the same
    // 15-element order.
    val selectedDayIndex = remember { mutableIntStateOf(7) } // Index 7 is "Today"
    // Falls back to the first day when the index is out of range
    val selectedDay = days.getOrElse(selectedDayIndex.intValue) { days[0] }

    // 2. Cached schedules, loading state and the items shown for the selected day
    val scheduleCache = remember { mutableStateMapOf<Long, List<AiringScheduleItem>>() }
    // Together with currentItems, decides which of the three content branches below is drawn.
    val isLoading = remember { mutableStateOf(false) }
    val currentItems = remember { mutableStateOf<List<AiringScheduleItem>>(emptyList()) }

    // Full anime list, settings and the anime shown in the quick-action dialog
    val allAnime = repository.allAnime.collectAsState(initial = emptyList())
    repository.settings.collectAsState(initial = repository.settingsManager.settings)
    // Non-null opens the quick-action dialog at the end of this function; setting it back to null
    // closes it.
    val selectedQuickActionAnime = remember { mutableStateOf<Anime?>(null) }

    // Load schedule when selected day changes
    LaunchedEffect(selectedDay.startOfDaySec) {
        // The effect is keyed on startOfDaySec, so it re-runs only when a different date is
        // picked. Choosing the day already selected does not reload; the refresh button is the
        // path for that.
        loadSchedule(
            cache = scheduleCache,
            coroutineScope = scope,
            currentItemsState = currentItems,
            repository = repository,
            isLoadingState = isLoading,
            allAnime = allAnime,
            day = selectedDay
        )
    }

    // Opens the strip with index 4 as the first visible chip. Today, at index 7, is then three
    // chips further in and visible without scrolling on most widths.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 4)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top
    ) {
        // Top Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_zenith_logo),
                contentDescription = "Zenith Anime Logo",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Schedule",
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // A weighted spacer takes all the remaining width, which pushes the two buttons to the
            // end of the bar.
            Spacer(Modifier.weight(1f))
            // Passes the currently selected day together with the same holders used by the
            // LaunchedEffect, so a refresh writes into the same cache and list that the screen
            // reads.
            IconButton(
                onClick = {
                    refreshSchedule(
                        selectedDay, scheduleCache, scope,
                        currentItems, repository, isLoading, allAnime
                    )
                },
                modifier = Modifier.testTag("schedule_refresh_button"),
                content = ComposableSingletonsScheduleScreenKt.refreshIcon
            )
            IconButton(
                onClick = onSearchClick,
                modifier = Modifier.testTag("schedule_search_button"),
                content = ComposableSingletonsScheduleScreenKt.searchIcon
            )
        }

        // 3. Horizontal Day Selection Carousel
        LazyRow(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The LazyListScope receiver is passed explicitly as this, so the helper adds the day
            // chips to this row. Tapping a chip can change selectedDayIndex and so trigger a
            // reload.
            dayRowContent(days, themeAccent, selectedDayIndex, this)
        }

        // 4. Main Details Content
        if (isLoading.value && currentItems.value.isEmpty()) {
            // The spinner shows only while loading and with nothing to display. If items from the
            // previous day are still in currentItems during a load, that list stays on screen
            // instead.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = themeAccent
                    )
                    Spacer(Modifier.height(14.dp))
                    Text("Loading schedule...", color = textSecondary, fontSize = 13.sp)
                }
            }
        } else if (currentItems.value.isEmpty()) {
            // Reached both when a load finished with no entries and before any load has filled
            // currentItems with results.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(54.dp),
                        tint = textSecondary
                    )
                    Spacer(Modifier.height(14.dp))
                    // Uses the short English name and the day number built above, for example "Mon
                    // 18".
                    Text(
                        text = "No anime scheduled for ${selectedDay.dayName} ${selectedDay.dayNumber}",
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Check adjacent days or use Search to discover trending shows.",
                        color = textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // Fills the remaining height, so the list scrolls on its own below the fixed bar and
            // day strip.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Gets the cache and the dialog holder, so list items can open the quick-action
                // dialog by setting selectedQuickActionAnime.
                animeListContent(
                    currentItems, onAnimeClick, scope, repository,
                    selectedDay, context, selectedQuickActionAnime,
                    scheduleCache, this
                )
            }
        }
    }

    // Quick-Action Overlay
    selectedQuickActionAnime.value?.let { anime ->
        AnimeQuickActionDialog(
            anime = anime,
            onDismiss = { clearQuickAction(selectedQuickActionAnime) },
            onViewDetails = { openAnimeFromSchedule(onAnimeClick, anime) },
            onToggleFavorite = { quickActionPrimary(scope, repository, anime, context) },
            onToggleWatchlist = { quickActionSecondary(scope, repository, anime, context) },
            onChangeWatchStatus = {
                // The action writes the status by its enum name and confirms it with a toast.
                scope.launch { WatchStatusUpdateAction(repository, anime, it, context)() }
            },
            onPlay = { openAnimeFromSchedule(onAnimeClick, anime) },
            onDownload = { scope.launch { DownloadEpisodeAction(anime, repository, context)() } }
        )
    }

}

/**
 * Watchlist state is only read from the item; toggling it is left entirely to onToggleWatchlist.
 * The button's icon and label change only when the caller recomposes this row with an updated
 * item. A long press always gives haptic feedback, then calls onLongClick when there is one.
 */
@Composable
fun AiringTimelineRow(
    airingItem: AiringScheduleItem,
    timeStr: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onToggleWatchlist: () -> Unit,
    repository: AnimeRepository,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val accent = LocalThemeAccent.current
    val appSettings = LocalAppSettings.current
    // The scope belongs to this composition, so reminder work launched from a click is cancelled
    // if the row leaves the screen before it finishes.
    val scope = rememberCoroutineScope()
    // The source is remembered so the same instance survives recomposition; combinedClickable
    // writes press events into it and collectIsPressedAsState reads them back.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressing sets the target to 0.97 and releasing sets it back to 1; the bouncy, low-stiffness
    // spring makes the card ease in and settle rather than snap.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "airing_item_scale"
    )

    Column(modifier = modifier.fillMaxWidth()) {
        // Timeline row anchor label representing airing time (drawn seamlessly above)
        Row(
            modifier = Modifier.padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 12 by 3 dp accent dash marks where this entry sits on the timeline, just left of
            // the time text.
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(3.dp)
                    .background(accent, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = timeStr,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Timeline line next to the detail card containing cover info, title, episode details and click binding
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Vertical timeline line segment next to the episode card
            Box(
                modifier = Modifier
                    .width(16.dp)
                    .padding(start = 5.dp, top = 4.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The guide line has a fixed 86 dp height and is not measured against the card
                // beside it.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(86.dp) // Approximate anchor line height matching banner cards
                        .background(Color(0x33FFFFFF), RoundedCornerShape(1.dp))
                )
            }

            // The 16 dp line column and this 6 dp gap together set how far the card is indented
            // from the time label.
            Spacer(modifier = Modifier.width(6.dp))

            // Individual episode card
            Row(
                modifier = Modifier
                    .weight(1f)
                    .scale(scale)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(0.5.dp, darkBorder, RoundedCornerShape(12.dp))
                    .combinedClickable(
                        interactionSource = interactionSource,
                        indication = ripple(color = accent),
                        onLongClick = { performRowLongPress(haptics, onLongClick) },
                        onClick = onClick
                    )
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Anime thumbnail
                AsyncImage(
                    model = airingItem.anime.bannerImage.ifEmpty { airingItem.anime.coverImage },
                    contentDescription = airingItem.anime.title,
                    modifier = Modifier
                        .size(width = 110.dp, height = 74.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(12.dp))

                // Info column
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    // The title language is chosen from the current app settings, and long titles
                    // are cut to two lines with an ellipsis.
                    Text(
                        text = airingItem.anime.displayTitle(appSettings.titleLanguagePreference),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // Calculate time countdown from current time
                    val nowSeconds = remember { System.currentTimeMillis() / 1000L }
                    // Both the item's time and the clock are whole seconds. nowSeconds is
                    // remembered with no key, so the text is fixed at first composition and does
                    // not tick. A change in airingAt recomputes against that same stored time. For
                    // example, diff 90000 gives "Airs in 1d 1h", 5400 gives "Airs in 1h 30m", 1800
                    // gives "Airs in 30m", and -7200 gives "Aired 2h ago". The boundaries are
                    // strict: 86400 reads "24h 0m", 3600 reads "60m", and 0 reads "Aired 0h ago".
                    val airingStatus = remember(airingItem.airingAt) {
                        val diff = airingItem.airingAt - nowSeconds
                        if (diff > 86400) {
                            "Airs in ${diff / 86400L}d ${(diff % 86400L) / 3600L}h"
                        } else if (diff > 3600) {
                            "Airs in ${diff / 3600L}h ${(diff % 3600L) / 60L}m"
                        } else if (diff > 0) {
                            "Airs in ${diff / 60L}m"
                        } else if (diff > -86400) {
                            "Aired ${(-diff) / 3600L}h ago"
                        } else {
                            "Aired"
                        }
                    }

                    // This uses the same frozen clock as the status text, so both agree that an
                    // airing time equal to now has already aired.
                    val hasAiredByCountdown = (airingItem.airingAt - nowSeconds) <= 0L

                    // Remind Me Toggle setup
                    val isReminded = remember(appSettings.airingReminderIds, airingItem.anime.id) {
                        // Each comma-separated entry is trimmed and compared exactly with the
                        // anime id. The result is remembered per id string and anime id, so it
                        // changes only when new settings reach this composable.
                        appSettings.airingReminderIds.split(",").map { it.trim() }.contains(airingItem.anime.id)
                    }

                    // The episode label sits beside a status badge whose look depends on whether
                    // the episode has aired.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = "Episode ${airingItem.episode}",
                            color = textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )

                        // Aired episodes get a muted translucent-white badge; upcoming ones use a
                        // faint accent fill with a stronger accent border.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (hasAiredByCountdown) Color(0x22FFFFFF) else accent.copy(alpha = 0.16f))
                                .border(
                                    0.5.dp,
                                    if (hasAiredByCountdown) Color(0x33FFFFFF) else accent.copy(alpha = 0.4f),
                                    RoundedCornerShape(6.dp)
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The small accent dot appears only on upcoming episodes, as a
                                // live marker.
                                if (!hasAiredByCountdown) {
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .background(accent, CircleShape)
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                Text(
                                    text = airingStatus,
                                    color = if (hasAiredByCountdown) textSecondary else accent,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // This action row always has the watchlist button; the reminder button is
                    // added only for future episodes.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Watchlist toggle button
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (airingItem.anime.isInWatchlist) accent.copy(alpha = 0.2f) else Color(0x33FFFFFF))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(color = accent),
                                    onClick = onToggleWatchlist
                                )
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Both the icon and the label switch on isInWatchlist: Check with "In
                            // List", or Add with "My List".
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val watchlistIcon = if (airingItem.anime.isInWatchlist) Icons.Default.Check else Icons.Default.Add
                                Icon(
                                    imageVector = watchlistIcon,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = if (airingItem.anime.isInWatchlist) accent else textPrimary
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = if (airingItem.anime.isInWatchlist) "In List" else "My List",
                                    color = if (airingItem.anime.isInWatchlist) accent else textPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        // Remind me toggle button
                        val isFuture = (airingItem.airingAt - nowSeconds) > 0L
                        // isFuture is the exact opposite of hasAiredByCountdown, so an aired
                        // episode never shows a reminder button, even if its id is still stored.
                        if (isFuture) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(if (isReminded) accent.copy(alpha = 0.2f) else Color(0x22FFFFFF))
                                    .clickable {
                                        // isReminded is the remembered value from this
                                        // composition, so it only decides whether the exact-alarm
                                        // permission is needed; the stored list decides the toggle.
                                        if (!isReminded) {
                                            // Toggle on alert - if required exact alarm permission, prompt system settings
                                            val alarmManager = context.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager
                                            // On API 31 and newer, when exact alarms are not
                                            // allowed, the user is sent to the system screen for
                                            // that permission instead. Nothing is scheduled or
                                            // saved, so the user must tap again after granting it.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                                                val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                                                    // NEW_TASK lets the settings screen start even when
                                                    // the context is not an activity.
                                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                }
                                                try {
                                                    context.startActivity(intent)
                                                } catch (e: Exception) {
                                                    // If no activity can handle the intent, the error is
                                                    // only printed and the click still ends without a
                                                    // reminder.
                                                    e.printStackTrace()
                                                }
                                                // This returns only from the click lambda, skipping
                                                // the toggle and the toast.
                                                return@clickable
                                            }
                                        }
                                        // The button changes to "Alert On" only after the saved
                                        // settings come back through LocalAppSettings.
                                        toggleRowReminder(repository, airingItem, scope, context, appSettings)
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The bell is tinted with the accent colour only while this
                                    // anime's id is in the reminder list.
                                    Icon(
                                        imageVector = Icons.Default.Notifications,
                                        contentDescription = "Airing alert",
                                        modifier = Modifier.size(13.dp),
                                        tint = if (isReminded) accent else textSecondary
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    // The label follows the same isReminded value as the bell, so
                                    // the text and icon always change together.
                                    Text(
                                        text = if (isReminded) "Alert On" else "Remind Me",
                                        color = if (isReminded) accent else textSecondary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Callbacks used by the airing timeline row: long-press haptics and toggling an airing reminder.

private fun performRowLongPress(haptic: HapticFeedback, onLongClick: (() -> Unit)?) {
    // The haptic plays first and always, even when onLongClick is null.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onLongClick?.invoke()
}

private fun toggleRowReminder(
    repository: AnimeRepository,
    airingItem: AiringScheduleItem,
    scope: CoroutineScope,
    context: Context,
    settings: AppSettings
) {
    // The returned flag is the new state, so true means the reminder was just switched on.
    val nowActive = repository.settingsManager.toggleAiringReminder(airingItem.anime.id)
    // Arming or cancelling the alarm runs in the coroutine without being awaited, so the toast
    // below can appear before it finishes.
    scope.launch {
        if (nowActive) {
            ReminderReceiver.scheduleAiringReminder(context, airingItem)
        } else {
            ReminderReceiver.cancelAiringReminder(context, airingItem)
        }
    }
    // For episode 5 of a title shown as "X", the message reads "Reminder set for X Ep 5!".
    Toast.makeText(
        context,
        if (nowActive) {
            "Reminder set for " + airingItem.anime.displayTitle(settings.titleLanguagePreference) +
                " Ep " + airingItem.episode + "!"
        } else {
            "Airing reminder removed"
        },
        Toast.LENGTH_SHORT
    ).show()
}
