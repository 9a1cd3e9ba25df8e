/*
 * Marks the captured notification as read by its id; since invoke is suspend, it must be called
 * from a coroutine.
 */
package com.example.ui.notifications

import com.example.data.model.AppNotification
import com.example.data.repository.AnimeRepository

class MarkNotificationReadAction(private val repository: AnimeRepository, private val notif: AppNotification) {
    suspend fun invoke() {
        repository.markNotificationRead(notif.id)
    }
}
