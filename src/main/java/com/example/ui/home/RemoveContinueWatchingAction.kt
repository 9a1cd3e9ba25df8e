/*
 * Removes an anime's progress from Continue Watching, either at once or by handing the entry to a
 * confirmation step. The settings value is read on every call to pick the path. The immediate path
 * launches its own coroutine in the given scope, so invoke itself never suspends.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.model.AppSettings
import com.example.data.model.WatchProgress
import com.example.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveContinueWatchingAction(
    private val item: WatchProgress,
    private val scope: CoroutineScope,
    private val homeSettings: State<AppSettings>,
    private val pendingRemoveContinueWatching: MutableState<WatchProgress?>,
    private val repository: AnimeRepository,
    private val context: Context
) {
    operator fun invoke() {
        // With confirmation enabled the removal waits for the dialog; otherwise it happens right away.
        if (homeSettings.value.confirmDestructiveActions) {
            // This only records the pending entry. The deletion is left to whoever reads this
            // state after the user confirms.
            pendingRemoveContinueWatching.value = item
        } else {
            scope.launch {
                // Only the anime id is passed, so removal is keyed on the anime, not on this
                // entry's episode.
                repository.deleteProgressByAnime(item.animeId)
                Toast.makeText(context, "Removed from Continue Watching", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
