/*
 * Copies a picked image into app-private storage under a new timestamped name, deletes the
 * previously stored avatar file, and returns the new absolute path, or null on any exception.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import com.example.data.repository.AnimeRepository
import java.io.File
import java.io.FileOutputStream

internal fun copyAvatarToFiles(repository: AnimeRepository, context: Context, uri: Uri): String? {
    return runCatching {
        // The old path is captured before copying, and a failed copy throws before the delete
        // step, so the old file survives.
        val previousPath = repository.settingsManager.settings.avatarPath
        val destinationFile = File(context.filesDir, "profile_avatar_${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(destinationFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("Unable to open image stream")
        previousPath?.let { path ->
            if (path != destinationFile.absolutePath) {
                File(path).takeIf { it.exists() }?.delete()
            }
        }
        destinationFile.absolutePath
    }.getOrNull()
}
