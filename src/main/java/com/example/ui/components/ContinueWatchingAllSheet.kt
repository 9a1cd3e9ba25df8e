/*
 * The "See all" bottom sheet of Continue Watching: every unfinished entry in a list that a text
 * field filters by title, each row resuming on tap and offering details and removal, plus a header
 * that clears the whole history after a confirm dialog. The fixed parts come from
 * ComposableSingletonsContinueWatchingAllSheet and the per-entry callbacks from the
 * ContinueWatching* classes beside this file.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.WatchProgress
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * [onDismissItem] receives the entry's own id, so removing a row drops that episode's progress only;
 * [onClearAll] runs once the confirm dialog's "Clear All" is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContinueWatchingAllSheet(
    items: List<WatchProgress>,
    onDismiss: () -> Unit,
    onPlayClick: (animeId: String, episode: Int) -> Unit,
    onAnimeClick: (animeId: String) -> Unit,
    onDismissItem: (id: String) -> Unit,
    onClearAll: () -> Unit,
) {
    val themeAccent = LocalThemeAccent.current
    var filter by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    val shown = items.filter { it.animeTitle.contains(filter.trim(), ignoreCase = true) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = sheetDragHandle
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Continue Watching",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { confirmClear = true }, content = clearAllIcon)
            IconButton(onClick = onDismiss, content = sheetCloseIcon)
        }
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            placeholder = { Text("Filter by title", color = textSecondary, fontSize = 13.sp) },
            singleLine = true,
            trailingIcon = if (filter.isNotEmpty()) {
                { IconButton(onClick = { filter = "" }, content = clearFilterIcon) }
            } else {
                null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            items(
                count = shown.size,
                key = ContinueWatchingItemKey({ (it as WatchProgress).id }, shown),
                contentType = ContinueWatchingContentType(ContinueWatchingDefaultKey, shown)
            ) { index ->
                val item = shown[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = ContinueWatchingPlayClick(onPlayClick, item)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = item.coverImage,
                        contentDescription = item.animeTitle,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(width = 96.dp, height = 54.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            item.animeTitle,
                            color = textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            "Episode ${item.episodeNumber} • ${item.formattedCurrentTime()} / ${item.formattedDuration()}",
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(
                            progress = ContinueWatchingProgressFraction(item),
                            color = themeAccent,
                            trackColor = darkBorder,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    IconButton(onClick = ContinueWatchingAnimeClick(onAnimeClick, item), content = animeDetailsIcon)
                    IconButton(onClick = ContinueWatchingDismissClick(onDismissItem, item), content = removeFromContinueWatchingIcon)
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = clearDialogTitle,
            text = { Text("All watch history will be removed.", color = textSecondary, fontSize = 13.sp) },
            confirmButton = {
                TextButton(
                    onClick = { confirmClear = false; onClearAll() },
                    content = clearAllButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = cancelButtonContent) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
