/*
 * Clears every notification via the repository and then shows a short toast, which is skipped if
 * the suspend call throws.
 */
package com.example.ui.notifications

import android.content.Context
import android.widget.Toast

import com.example.data.repository.AnimeRepository

class ClearNotificationsAction(private val repository: AnimeRepository, private val context: Context) {
    suspend fun invoke() {
        repository.clearNotifications()
        Toast.makeText(context, "All notifications cleared", Toast.LENGTH_SHORT).show()
    }
}
