/*
 * Saves the exported backup JSON to device storage, or copies it to the clipboard when no path
 * comes back. Either way, the status state and a toast say where the backup went.
 */
package com.example.ui.sync

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.repository.AnimeRepository
import com.example.ui.profile.saveBackupToDeviceStorage

suspend fun backupWatchlist(
    repository: AnimeRepository,
    context: Context,
    clipboardManager: ClipboardManager,
    backupStatusMsg: MutableState<String>
) {
    val backupJson = repository.exportBackupJson()
    // A null path is what sends the backup to the clipboard.
    val savedPath = saveBackupToDeviceStorage(context, backupJson)
    
    if (savedPath != null) {
        backupStatusMsg.value = "Backup saved ($savedPath)"
        // The toast shows only the path, while the status adds a prefix.
        Toast.makeText(context, savedPath, Toast.LENGTH_LONG).show()
    } else {
        // Fall back to the clipboard when the file could not be written
        clipboardManager.setText(AnnotatedString(backupJson))
        backupStatusMsg.value = "Copied backup JSON to clipboard"
        Toast.makeText(
            context,
            "Copied backup JSON to clipboard",
            Toast.LENGTH_SHORT
        ).show()
    }
}
