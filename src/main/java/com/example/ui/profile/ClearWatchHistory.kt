/*
 * Clears the watch history through the repository, then shows a short toast confirming it. The
 * dialog variant also resets the confirmation flag to false before the toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

/**
 * ClearWatchHistory — helper to clear the watch history from the profile screen.
 */
suspend fun clearWatchHistory(
    repository: AnimeRepository,
    context: Context
) {
    repository.clearHistory()
    // Shown only after clearHistory returns; if that call throws, no toast appears.
    Toast.makeText(context, "Watch history cleared", Toast.LENGTH_SHORT).show()
}

internal suspend fun clearWatchHistory(repository: AnimeRepository, context: Context, showClearHistoryConfirmation: MutableState<Boolean>) {
    repository.clearHistory()
    // Runs only after clearHistory returns, so an exception there leaves the flag set.
    showClearHistoryConfirmation.value = false
    Toast.makeText(context, "Watch history cleared", Toast.LENGTH_SHORT).show()
}
