/*
 * Builds one AppNotification from the given anime details and stores it through the repository's
 * notification DAO under the given tag.
 */
package com.example.data.repository

import com.example.data.model.AppNotification
import java.util.UUID

internal suspend fun addNotificationRecord(animeId: String, title: String, message: String, animeThumbnail: String, tag: String, repository: AnimeRepository, coverImage: String) {
    // The id carries the anime id when one is given, plus the creation time and a short random suffix.
    val prefix = if (animeId.isNotBlank()) "notif_aid_${animeId}_" else "notif_"
    val notif =
        AppNotification(
            id = "$prefix${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}",
            title = title,
            message = message,
            timestamp = "Just now",
            animeThumbnail = animeThumbnail.ifEmpty { coverImage },
            tag = tag,
            createdAt = System.currentTimeMillis(),
            isUnread = true, // all notifications start as "unread"
        )
    repository.notificationDao.insert(notif)
}
