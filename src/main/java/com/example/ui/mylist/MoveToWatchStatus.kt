/*
 * Sets an anime's watch status in the repository and shows a toast with the status's display name.
 */
package com.example.ui.mylist

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

internal suspend fun moveToWatchStatus(repository: AnimeRepository, target: Anime, status: WatchStatus, context: Context) {
    // The repository receives the enum constant's name, not its display name.
    repository.updateWatchStatus(target.id, status.name)
    Toast.makeText(context, "Moved to ${status.displayName}", Toast.LENGTH_SHORT).show()
}
