/*
 * Exports the backup JSON and tries to write it to device storage. A non-null path from that write
 * counts as success and is reported in the shared status state and a long toast. A null path falls
 * back to the system save-file picker.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

/**
 * SaveBackupToDownloads — helper for the Save Backup action.
 * Saves the backup JSON to device storage, or opens the file picker if that fails.
 */
suspend fun saveBackupToDownloads(
    repository: AnimeRepository,
    context: Context,
    jsonFileExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    backupStatusMessage: MutableState<String>
) {
    val backupJson = repository.exportBackupJson()
    val savedPath = saveBackupToDeviceStorage(context, backupJson)
    // A null path sends control to the picker fallback, which leaves the status message unchanged
    // and names the file with the current time in milliseconds.
    if (savedPath != null) {
        backupStatusMessage.value = "Backup file saved ($savedPath)"
        Toast.makeText(context, "Saved to Downloads", Toast.LENGTH_LONG).show()
    } else {
        // Trigger standard system file saver picker as fallback
        jsonFileExportLauncher.launch("zenith_anime_backup_${System.currentTimeMillis()}.json")
    }
}
