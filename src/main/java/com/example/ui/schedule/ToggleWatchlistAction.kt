/*
 * Launches a coroutine that flips one schedule item's watchlist flag in the repository and then
 * mirrors the change locally. The visible list in Compose state is rebuilt with the new flag. That
 * same list replaces the cache entry keyed by the selected day's start-of-day seconds. A toast
 * reports the direction of the change.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.data.model.AiringScheduleItem
import com.example.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleWatchlistAction(
    private val scope: CoroutineScope,
    private val item: AiringScheduleItem,
    private val repository: AnimeRepository,
    private val scheduleCache: SnapshotStateMap<Long, List<AiringScheduleItem>>,
    private val selectedDay: CalendarDay,
    private val context: Context,
    private val currentItemsState: MutableState<List<AiringScheduleItem>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Taken from the captured item, so this is the flag's value when the action was built,
            // not a fresh read.
            val newState = !item.anime.isInWatchlist
            repository.toggleWatchlist(item.anime.id, newState, item.anime)

            // Reflect the new watchlist flag in the visible list and the per-day cache
            val updated = currentItemsState.value
                .map {
                    // Matching is by anime id, so every row of that anime in the list gets the new
                    // flag.
                    if (it.anime.id == item.anime.id) {
                        it.copy(anime = it.anime.copy(isInWatchlist = newState))
                    } else it
                }

            currentItemsState.value = updated
            // Writing after the state update keeps cache and visible list identical.
            scheduleCache[selectedDay.startOfDaySec] = updated
            Toast.makeText(
                context,
                if (newState) "Added to My List" else "Removed from My List",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
