/*
 * Drives a day-by-day airing schedule in Compose. loadSchedule fills a shared current-items state,
 * either from a per-day cache keyed by the day's start second or from the repository in a
 * coroutine, and builds local items when the fetch fails. addDayItems draws the selectable day
 * strip, and a tap writes the shared selected index. addAnimeItems renders whatever list that
 * shared state holds as timeline rows whose callbacks are the schedule's action classes, and the
 * quickAction functions launch the favourite and watchlist actions for the quick-action dialog.
 */
package com.example.ui.schedule

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Counts schedule loads so that only the most recent one writes the shown items and the loading flag.
private var scheduleLoadGeneration = 0

// Shows the schedule of a day, from the cache unless a refresh is forced.
internal fun loadSchedule(cache: SnapshotStateMap<Long, List<AiringScheduleItem>>, coroutineScope: CoroutineScope, currentItemsState: MutableState<List<AiringScheduleItem>>, repository: AnimeRepository, isLoadingState: MutableState<Boolean>, allAnime: State<List<Anime>>, day: CalendarDay, forceRefresh: Boolean = false) {
    // An entry is used if the key is present, even when its list is empty. An empty live result is
    // therefore cached and not fetched again until a forced refresh.
    val generation = ++scheduleLoadGeneration
    if (!forceRefresh && cache.containsKey(day.startOfDaySec)) {
        val cached = cache[day.startOfDaySec] ?: emptyList()
        currentItemsState.value = cached
        isLoadingState.value = false
        return
    }
    
    // The network work runs in the caller's scope. The function returns at once, and the loading
    // flag marks the gap until finally clears it.
    coroutineScope.launch {
        isLoadingState.value = true
        try {
            // Fetch the live airing schedule for the day
            val liveItems = repository.getAiringSchedule(day.startOfDaySec, day.endOfDaySec)
            // Storing the list under the day's start second makes a later visit to the same day
            // take the early-return branch above.
            cache[day.startOfDaySec] = liveItems
            if (generation == scheduleLoadGeneration) currentItemsState.value = liveItems
        } catch (e: Exception) {
            // On failure, build a local schedule if nothing is shown yet
            if (generation == scheduleLoadGeneration && currentItemsState.value.isEmpty()) {
                // This fallback list is never written to the cache, so the next load of this day
                // tries the network again. If this call throws too, finally still clears the
                // loading flag.
                val localItems = repository.getAnimeByScheduleDay(day.dayName).first()
                // If no local anime is tied to this day name, up to the first ten anime of the
                // whole library are shown.
                val fallbackList = if (localItems.isNotEmpty()) localItems else allAnime.value.take(10)
                // Synthetic times are spaced one hour apart starting two hours after midnight. For
                // example, i = 0 gives startOfDaySec + 7200 and i = 2 gives startOfDaySec + 14400.
                // The episode falls back to availableEpisodes + 1 and is never below 1, so an
                // anime with a null next episode and 0 available episodes shows episode 1.
                currentItemsState.value = fallbackList.mapIndexed { i, anime ->
                    AiringScheduleItem(
                        id = i,
                        airingAt = day.startOfDaySec + (7200L + i * 3600L),
                        timeUntilAiring = 0L,
                        episode = (anime.nextAiringEpisode ?: (anime.availableEpisodes + 1)).coerceAtLeast(1),
                        anime = anime
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike; the latest load clears the spinner.
            if (generation == scheduleLoadGeneration) isLoadingState.value = false
        }
    }
}

// Reloads the selected day, bypassing the cache.
fun refreshSchedule(selectedDay: CalendarDay, cache: SnapshotStateMap<Long, List<AiringScheduleItem>>, coroutineScope: CoroutineScope, currentItemsState: MutableState<List<AiringScheduleItem>>, repository: AnimeRepository, isLoadingState: MutableState<Boolean>, allAnime: State<List<Anime>>) {
    // A successful fetch overwrites the cached entry. A failed one changes nothing while items are
    // already shown, because the fallback only fills an empty list.
    loadSchedule(cache, coroutineScope, currentItemsState, repository, isLoadingState, allAnime, selectedDay, forceRefresh = true)
}

// Adds the day chips to the strip's LazyRow.
fun dayRowContent(days: List<CalendarDay>, themeAccent: Color, selectedDayIndex: MutableIntState, listScope: LazyListScope) {
    listScope.addDayItems(days, themeAccent, selectedDayIndex)
}

fun LazyListScope.addDayItems(displayDays: List<CalendarDay>, themeAccent: Color, selectedDayIndex: MutableIntState) {
    itemsIndexed(
        items = displayDays
    ) { index, day ->
        val isSelected = selectedDayIndex.intValue == index

        // Only the background and the label colour animate. The border and the day-number colour
        // below switch at once when the selection changes.
        val animatedBg by animateColorAsState(
            targetValue = when {
                isSelected -> themeAccent
                day.isWeekend -> themeAccent.copy(alpha = 0.08f)
                else -> Color.Black.copy(alpha = 0.25f)
            },
            label = "bgColor"
        )
        
        val borderColor = when {
            isSelected -> themeAccent.copy(alpha = 0.6f)
            day.isWeekend -> themeAccent.copy(alpha = 0.15f)
            else -> Color.White.copy(alpha = 0.08f)
        }
        
        val animatedTextColor by animateColorAsState(
            targetValue = when {
                isSelected -> Color.Black
                day.isWeekend -> themeAccent
                else -> TextSecondary
            },
            label = "textColor"
        )
        
        val dayNumColor = when {
            isSelected -> Color.Black
            day.isWeekend -> themeAccent
            else -> Color.White
        }

        // The selected cell grows to 118% of its size and returns to 100% when deselected.
        val dayScale by animateFloatAsState(
            targetValue = if (isSelected) 1.18f else 1.0f,
            label = "dayScale"
        )
        
        Column(
            modifier = Modifier
                .scale(dayScale)
                // A fixed width keeps the chip small: in a LazyRow the width is unbounded, so
                // the aspect ratio would otherwise size the chip from the strip's full height.
                .width(52.dp)
                .aspectRatio(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(animatedBg)
                .border(
                    width = if (isSelected) 1.5.dp else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(16.dp)
                )
                .focusRequester(if (isSelected) remember { FocusRequester() }.also { runCatching { it.requestFocus() } } else remember { FocusRequester() })
                .focusable()
                // Writing the shared index recomputes isSelected for every cell, which retargets
                // the colour and scale animations.
                .clickable(onClick = SelectDayAction(index, selectedDayIndex))
                .padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = day.dayName,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                color = animatedTextColor,
                letterSpacing = 0.5.sp
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = day.dayNumber,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                color = dayNumColor
            )
            // The today dot is hidden on the selected cell, whose background is already the accent
            // colour that the dot uses.
            if (day.isToday && !isSelected) {
                Spacer(modifier = Modifier.height(2.dp))
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(themeAccent)
                )
            }
        }

}
}

// Adds the timeline rows of the selected day to the schedule's LazyColumn.
fun animeListContent(currentItems: MutableState<List<AiringScheduleItem>>, onAnimeClick: (String) -> Unit, scope: CoroutineScope, repository: AnimeRepository, selectedDay: CalendarDay, context: Context, selectedQuickActionAnime: MutableState<Anime?>, scheduleCache: SnapshotStateMap<Long, List<AiringScheduleItem>>, listScope: LazyListScope) {
    listScope.addAnimeItems(currentItems, onAnimeClick, scope, repository, selectedDay, context, selectedQuickActionAnime, scheduleCache)
}

fun LazyListScope.addAnimeItems(currentItemsState: MutableState<List<AiringScheduleItem>>, onAnimeClick: (String) -> Unit, coroutineScope: CoroutineScope, repository: AnimeRepository, selectedDay: CalendarDay, context: Context, selectedQuickActionAnime: MutableState<Anime?>, cache: SnapshotStateMap<Long, List<AiringScheduleItem>>) {
    val currentItems = currentItemsState.value
    // Fallback items reuse their list index as an id. The key therefore also includes the airing
    // time and the anime id, because a lazy list rejects duplicate keys.
    items(
        items = currentItems,
        key = { "${it.id}_${it.airingAt}_${it.anime.id}" }
    ) { schedule ->
        // Live schedule entries may carry an episode below 1, so the row never shows less than
        // episode 1.
        val episode = schedule.episode.coerceAtLeast(1)

        // The time label reads in the device's zone, for example "8:30 PM".
        AiringTimelineRow(
            airingItem = schedule.copy(episode = episode),
            timeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(schedule.airingAt * 1000L)),
            onClick = AnimeClickAction(onAnimeClick, schedule),
            onLongClick = SelectQuickActionAnime(schedule, selectedQuickActionAnime),
            onToggleWatchlist = ToggleWatchlistAction(coroutineScope, schedule, repository, cache, selectedDay, context, currentItemsState),
            repository = repository
        )

    }
    // Bottom spacer
    item(content = ComposableSingletonsScheduleScreenKt.bottomSpacer)
}

// Closes the quick action panel.
fun clearQuickAction(selectedQuickActionAnime: MutableState<Anime?>) {
    selectedQuickActionAnime.value = null
}

fun openAnimeFromSchedule(onAnimeClick: (String) -> Unit, target: Anime) {
    // Passes only the anime id, the same value a row's onClick sends.
    onAnimeClick(target.id)
}

// Quick actions run their updates in the screen's coroutine scope; each action shows its own toast.
fun quickActionPrimary(coroutineScope: CoroutineScope, repository: AnimeRepository, target: Anime, context: Context) {
    coroutineScope.launch { FavoriteToggleAction(repository, target, context)() }
}

fun quickActionSecondary(coroutineScope: CoroutineScope, repository: AnimeRepository, target: Anime, context: Context) {
    coroutineScope.launch { WatchlistToggleAction(repository, target, context)() }
}
