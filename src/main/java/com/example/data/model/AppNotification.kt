/*
 * Holds one in-app notification; unless given, its tag is DOWNLOAD, it is unread, and createdAt is
 * construction time in epoch milliseconds.
 */
package com.example.data.model

data class AppNotification(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: String,
    val animeThumbnail: String,
    val tag: String = "DOWNLOAD",
    val createdAt: Long = System.currentTimeMillis(),
    val isUnread: Boolean = true
)
