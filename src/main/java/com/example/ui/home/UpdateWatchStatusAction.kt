/*
 * Moves one anime to the given watch status through the repository, then shows a short toast
 * naming the new status.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

class UpdateWatchStatusAction(
    private val repository: AnimeRepository,
    private val target: Anime,
    private val status: WatchStatus,
    private val context: Context
) {
    suspend operator fun invoke() {
        repository.updateWatchStatus(target.id, status.name)
        // The toast appears only after updateWatchStatus returns. If that call throws, no message
        // is shown.
        Toast.makeText(context, "Moved to ${status.displayName}", Toast.LENGTH_SHORT).show()
    }
}
