/*
 * Suspending action that flips the captured anime's watchlist flag through the repository, passing
 * the whole anime along, then shows a toast.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

class WatchlistToggleAction(
    private val repository: AnimeRepository,
    private val target: Anime,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.toggleWatchlist(target.id, !target.isInWatchlist, target)
        // The wording follows the same negated captured flag that was stored.
        Toast.makeText(
            context,
            if (!target.isInWatchlist) "Added to Watchlist" else "Removed from Watchlist",
            Toast.LENGTH_SHORT
        ).show()
    }
}
