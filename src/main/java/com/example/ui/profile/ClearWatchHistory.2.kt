/*
 * Clears stored watch history through the repository, then resets the confirmation flag to false
 * and shows a short toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

internal suspend fun clearWatchHistory(repository: AnimeRepository, context: Context, showClearHistoryConfirmation: MutableState<Boolean>) {
    repository.clearHistory()
    // Runs only after clearHistory returns, so an exception there leaves the flag set.
    showClearHistoryConfirmation.value = false
    Toast.makeText(context, "Watch history cleared", Toast.LENGTH_SHORT).show()
}
