/*
 * Merges pasted backup JSON into the repository and shows the returned message in the status state
 * and a long toast.
 */
package com.example.ui.sync

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

suspend fun importLegacyJson(
    repository: AnimeRepository,
    context: Context,
    legacyJsonInput: MutableState<String>,
    backupStatusMsg: MutableState<String>
) {
    // Reads the input as it stands at call time.
    val result = repository.importBackupJson(legacyJsonInput.value, "MERGE")
    backupStatusMsg.value = result
    Toast.makeText(context, result, Toast.LENGTH_LONG).show()
}
