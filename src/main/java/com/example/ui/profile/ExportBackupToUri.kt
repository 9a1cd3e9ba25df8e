/*
 * Saves the repository's backup JSON to a user-chosen URI and reports the outcome in
 * backupStatusMessage, adding a long toast on success.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackupToUri(repository: AnimeRepository, context: Context, uri: Uri, backupStatusMessage: MutableState<String>) {
    val json = repository.exportBackupJson()
    // The write runs on the IO dispatcher, and writeJsonToUri catches its own errors, so only a
    // Boolean comes back.
    val ok = withContext(Dispatchers.IO) {
        writeJsonToUri(context, uri, json)
    }
    if (ok) {
        backupStatusMessage.value = "Backup JSON saved to selected file!"
        Toast.makeText(context, "Backup file saved!", Toast.LENGTH_LONG).show()
    } else {
        backupStatusMessage.value = "Could not write to selected location."
    }
}
