/*
 * Writes backup JSON as a new zenith_anime_backup_<ms>.json file in the public Downloads folder
 * (Download/Zenith-Anime) and returns a readable path, or null when the file could not be written.
 * From API 29 the file goes through MediaStore's Downloads collection; older versions write into
 * the public Downloads directory directly.
 */
package com.example.ui.profile

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveBackupToDeviceStorage(context: Context, json: String): String? = withContext(Dispatchers.IO) {
    val fileName = "zenith_anime_backup_${System.currentTimeMillis()}.json"
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Zenith-Anime")
            }
            val itemUri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching null
            // No stream means nothing was written, which counts as a failure.
            context.contentResolver.openOutputStream(itemUri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                ?: return@runCatching null
            "${Environment.DIRECTORY_DOWNLOADS}/Zenith-Anime/$fileName"
        } else {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zenith-Anime")
                .also { it.mkdirs() }
            File(folder, fileName).also { it.writeText(json) }.absolutePath
        }
    }.getOrNull()
}
