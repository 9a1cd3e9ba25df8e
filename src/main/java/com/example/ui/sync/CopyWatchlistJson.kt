/*
 * Exports the backup JSON from the repository, puts it on the clipboard and confirms with a short
 * toast.
 */
package com.example.ui.sync

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.repository.AnimeRepository

suspend fun copyWatchlistJson(
    repository: AnimeRepository,
    clipboardManager: ClipboardManager,
    context: Context
) {
    val backupJson = repository.exportBackupJson()
    // Replaces whatever text the clipboard held.
    clipboardManager.setText(AnnotatedString(backupJson))
    Toast.makeText(context, "Full Watchlist JSON copied to clipboard!", Toast.LENGTH_SHORT).show()
}
