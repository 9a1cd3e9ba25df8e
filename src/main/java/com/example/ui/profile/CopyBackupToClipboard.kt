/*
 * Exports the backup JSON, copies it to the clipboard, then records its length in the shared
 * status state before showing a long toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.repository.AnimeRepository

/**
 * CopyBackupToClipboard — helper for the Copy Backup action.
 * Exports the backup JSON and places it on the clipboard.
 */
suspend fun copyBackupToClipboard(
    repository: AnimeRepository,
    clipboardManager: ClipboardManager,
    context: Context,
    backupStatusMessage: MutableState<String>
) {
    val backupJson = repository.exportBackupJson()
    clipboardManager.setText(AnnotatedString(backupJson))
    // The count is String.length, in UTF-16 code units, so a 1200-unit export reads "Backup JSON
    // (1200 chars) copied to clipboard".
    backupStatusMessage.value = "Backup JSON (${backupJson.length} chars) copied to clipboard"
    Toast.makeText(context, "Backup copied to clipboard", Toast.LENGTH_LONG).show()
}
