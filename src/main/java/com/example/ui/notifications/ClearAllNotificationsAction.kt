/*
 * Clears all notifications through the repository, then shows a short confirmation toast only once
 * that suspend call returns without throwing.
 */
package com.example.ui.notifications

import android.content.Context
import android.widget.Toast

import com.example.data.repository.AnimeRepository

class ClearAllNotificationsAction(private val repository: AnimeRepository, private val context: Context) {
    suspend fun invoke() {
        repository.clearNotifications()
        Toast.makeText(context, "All notifications cleared", Toast.LENGTH_SHORT).show()
    }
}
