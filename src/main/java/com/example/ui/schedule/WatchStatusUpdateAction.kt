/*
 * Suspending action that stores a new watch status for the captured anime, passing the enum
 * constant's name to the repository and showing its display name in a toast.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

class WatchStatusUpdateAction(
    private val repository: AnimeRepository,
    private val target: Anime,
    private val status: WatchStatus,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.updateWatchStatus(target.id, status.name)
        Toast.makeText(context, "Moved to ${status.displayName}", Toast.LENGTH_SHORT).show()
    }
}
