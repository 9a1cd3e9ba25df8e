/*
 * Shows the in-app notifications, newest first, under a top bar with Back and Clear all. A row tap
 * runs NotificationTapAction (mark read, then open the anime or the Downloads screen), a long press
 * shows the title in a toast, and each row has delete and, while unread, mark-read buttons. Clear
 * all asks first when confirmDestructiveActions is on. An empty list shows a short empty state.
 */
package com.example.ui.notifications

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.AppNotification
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.accentRed
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * onAnimeClick receives the anime id a tapped notification resolves to; onDownloadsClick opens
 * Downloads for a DOWNLOAD notification that names no known anime. Both may be null, in which case
 * a tap only marks the notification read.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationsScreen(
    repository: AnimeRepository,
    onBack: () -> Unit,
    onAnimeClick: ((String) -> Unit)? = null,
    onDownloadsClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val themeAccent = LocalThemeAccent.current
    val notifications by repository.notifications.collectAsState(initial = emptyList())
    // Kept as the State itself: NotificationTapAction reads the latest list when a row is tapped.
    val allAnime = repository.allAnime.collectAsState(initial = emptyList())
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.getSettings())
    var confirmClearAll by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("notifications_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Notifications", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                val unread = notifications.count { it.isUnread }
                if (unread > 0) {
                    Text("$unread unread", color = themeAccent, fontSize = 12.sp)
                }
            }
            // Clear all is offered only while there is something to clear.
            if (notifications.isNotEmpty()) {
                IconButton(
                    onClick = {
                        if (settings.confirmDestructiveActions) {
                            confirmClearAll = true
                        } else {
                            scope.launch { ClearAllNotificationsAction(repository, context).invoke() }
                        }
                    },
                    modifier = Modifier.testTag("notifications_clear_all")
                ) {
                    Icon(Icons.Filled.ClearAll, contentDescription = "Clear all", tint = textPrimary)
                }
            }
        }

        if (notifications.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(54.dp),
                        tint = textSecondary
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("No notifications yet", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Airing reminders and finished downloads show up here.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(
                    count = notifications.size,
                    key = ItemKeyLookup({ (it as AppNotification).id }, notifications),
                    contentType = ItemContentTypeLookup(NoContentType, notifications)
                ) { index ->
                    val notif = notifications[index]
                    NotificationRow(
                        notif = notif,
                        onClick = NotificationTapAction(scope, notif, onAnimeClick, onDownloadsClick, repository, allAnime),
                        onLongClick = ShowNotificationTitleAction(context, notif),
                        onMarkRead = { scope.launch { MarkNotificationReadAction(repository, notif).invoke() } },
                        onDelete = DeleteNotificationAction(scope, repository, notif)
                    )
                }
            }
        }
    }

    if (confirmClearAll) {
        AlertDialog(
            onDismissRequest = { confirmClearAll = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmClearAll = false
                        scope.launch { ClearAllNotificationsAction(repository, context).invoke() }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accentRed, contentColor = Color.White),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("Clear all")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearAll = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear all notifications?", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "All ${notifications.size} notifications will be removed.",
                    color = textSecondary,
                    fontSize = 13.sp
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * One notification: thumbnail, title (bold while unread), message and timestamp, with an unread
 * dot, a mark-read button while unread and a delete button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NotificationRow(
    notif: AppNotification,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit
) {
    val themeAccent = LocalThemeAccent.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(10.dp)
            .testTag("notification_item_${notif.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = notif.animeThumbnail,
            contentDescription = null,
            modifier = Modifier
                .size(width = 44.dp, height = 60.dp)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (notif.isUnread) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(themeAccent, CircleShape)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    notif.title,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (notif.isUnread) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            Text(notif.message, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(2.dp))
            Text(notif.timestamp, color = textSecondary, fontSize = 10.sp)
        }
        if (notif.isUnread) {
            IconButton(onClick = onMarkRead, modifier = Modifier.testTag("mark_read_${notif.id}")) {
                Icon(Icons.Filled.DoneAll, contentDescription = "Mark as read", tint = themeAccent, modifier = Modifier.size(20.dp))
            }
        }
        IconButton(onClick = onDelete, modifier = Modifier.testTag("delete_notification_${notif.id}")) {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = "Delete notification", tint = textSecondary, modifier = Modifier.size(20.dp))
        }
    }
}
