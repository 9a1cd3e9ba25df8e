/*
 * Suspends while the repository builds the backup JSON, puts that text on the clipboard and shows
 * a short toast. Unlike the Copy Backup helper, it changes no status state.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.repository.AnimeRepository

/**
 * QuickExportToClipboard — helper for the Quick Export action.
 * Exports the backup JSON and places it on the clipboard.
 */
suspend fun quickExportToClipboard(
    repository: AnimeRepository,
    clipboardManager: ClipboardManager,
    context: Context
) {
    val backupJson = repository.exportBackupJson()
    // The whole export goes onto the clipboard as one AnnotatedString with no styling.
    clipboardManager.setText(AnnotatedString(backupJson))
    Toast.makeText(context, "Quick Export: Backup JSON copied to clipboard", Toast.LENGTH_SHORT).show()
}
