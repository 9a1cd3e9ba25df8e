/*
 * Shows a day-by-day airing schedule with a scrollable strip of fifteen dates centred on today,
 * and a list of what airs on the chosen day. Picking a day changes selectedDayIndex, which changes
 * selectedDay and its startOfDaySec. That key restarts the LaunchedEffect, which hands the shared
 * cache, loading flag and currentItems holders to loadSchedule. The refresh button passes the same
 * holders to refreshSchedule. The body then draws a spinner, an empty message or the list from
 * those holders, and a non-null selectedQuickActionAnime opens a dialog on top whose actions run
 * repository calls in the remembered scope.
 */
package com.example.ui.schedule

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.ui.components.AnimeQuickActionDialog
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
            scope = scope,
            currentItems = currentItems,
            repository = repository,
            isLoading = isLoading,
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
                modifier = Modifier.testTag("schedule_refresh_button")
            ) {
            }
            IconButton(
                onClick = onSearchClick,
                modifier = Modifier.testTag("schedule_search_button")
            ) {
            }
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
            onDismiss = { selectedQuickActionAnime.value = null },
            onFullDetailsClick = { openAnimeFromSchedule(onAnimeClick, anime) },
            onTrackClick = { quickActionPrimary(scope, repository, anime, context) },
            onNotifyClick = { quickActionSecondary(scope, repository, anime, context) },
            onAddToListClick = { quickActionTertiary(scope, repository, anime, context) },
            onStatusSelected = {
                scope.launch(Dispatchers.IO) {
                    // Runs on Dispatchers.IO so the repository write stays off the main thread.
                    repository.updateWatchingStatus(anime.id, it)
                    // Switches back to Main before the Toast, because a Toast has to be shown from
                    // the main thread. The message uses the status's displayName, for example "Set
                    // <title> to Watching".
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Set ${anime.title} to ${it.displayName}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onWatchOnSiteClick = { openAnimeFromSchedule(onAnimeClick, anime) }
        )
    }

}
