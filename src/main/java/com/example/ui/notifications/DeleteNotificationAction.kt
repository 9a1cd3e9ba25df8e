/*
 * Deletes one notification by id when called as a no-argument function, launching the repository
 * call in the given scope so the caller returns without waiting.
 */
package com.example.ui.notifications

import com.example.data.model.AppNotification
import com.example.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteNotificationAction(private val scope: CoroutineScope, private val repository: AnimeRepository, private val notif: AppNotification) : () -> Unit {
    override fun invoke() {
        scope.launch { repository.deleteNotification(notif.id) }
    }
}
