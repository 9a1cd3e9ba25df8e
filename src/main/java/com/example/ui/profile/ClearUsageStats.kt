/*
 * Clears usage statistics through the repository, then shows a short confirmation toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import com.example.data.repository.AnimeRepository

internal suspend fun clearUsageStats(repository: AnimeRepository, context: Context) {
    repository.clearUsageStats()
    // Shown only after the suspending clear returns without throwing.
    Toast.makeText(context, "Usage statistics cleared", Toast.LENGTH_SHORT).show()
}
