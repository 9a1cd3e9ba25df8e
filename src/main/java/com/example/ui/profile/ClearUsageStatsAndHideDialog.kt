/*
 * Clears usage statistics, sets the confirmation state to false, then shows a short toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

internal suspend fun clearUsageStatsAndHideDialog(repository: AnimeRepository, context: Context, showClearUsageStatsConfirmation: MutableState<Boolean>) {
    repository.clearUsageStats()
    // Written only after the clear returns, so a failed clear leaves the state true.
    showClearUsageStatsConfirmation.value = false
    Toast.makeText(context, "Usage statistics cleared", Toast.LENGTH_SHORT).show()
}
