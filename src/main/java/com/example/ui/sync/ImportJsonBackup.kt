/*
 * Reads a chosen JSON backup on the IO dispatcher, passes its text and the pending import mode to
 * the repository, and reports the result through the status state and a toast.
 */
package com.example.ui.sync

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importJsonBackup(
    repository: AnimeRepository,
    context: Context,
    uri: Uri,
    pendingFileImportMode: MutableState<String>,
    backupStatusMsg: MutableState<String>
) {
    // Read JSON contents from the file on the IO dispatcher
    val jsonContent = withContext(Dispatchers.IO) {
        // Failures while opening or reading become null, as does a provider that returns no
        // stream.
        runCatching {
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
    }
    // A blank file counts as unreadable, so the repository is never called.
    if (jsonContent.isNullOrBlank()) {
        backupStatusMsg.value = "Could not read selected JSON file."
        Toast.makeText(context, "Failed to read JSON file", Toast.LENGTH_SHORT).show()
        return
    }
    val mode = pendingFileImportMode.value
    val res = repository.importBackupJson(jsonContent, mode)
    backupStatusMsg.value = res
    Toast.makeText(context, res, Toast.LENGTH_LONG).show()
}
