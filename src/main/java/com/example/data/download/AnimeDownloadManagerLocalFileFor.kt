/*
 * Turns an offline episode into a local file path, but only when the database record and the file
 * on disk both agree.
 */
package com.example.data.download

import java.io.File

/**
     * Returns the local absolute path for an offline episode, or null if not fully downloaded.
     */
    suspend fun AnimeDownloadManager.localFileFor(animeId: String, episodeNumber: Int): String? {
        val item = database.downloadDao().getDownloadById("${animeId}_$episodeNumber")
        return if (item?.status == "COMPLETED" && item.filePath.isNotBlank()) {
            val f = File(item.filePath)
            // A deleted or zero-length file gives null even though the record says COMPLETED.
            if (f.exists() && f.length() > 0L) f.absolutePath else null
        } else null
    }
