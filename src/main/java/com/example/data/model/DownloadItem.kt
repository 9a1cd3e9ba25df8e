/*
 * Holds one downloaded episode's record, tied to its anime through animeId and episodeNumber.
 */
package com.example.data.model

/**
 * Defaults describe a finished download: status COMPLETED, progress 100, and downloadedAt stamped
 * when the object is built.
 */
data class DownloadItem(
    val id: String,
    val animeId: String,
    val animeTitle: String,
    val episodeNumber: Int,
    val episodeTitle: String,
    val thumbnail: String,
    val quality: String = "1080P",
    val fileSize: String = "0 MB",
    val downloadedAt: Long = System.currentTimeMillis(), // Defaulting to current time
    val filePath: String = "",
    val status: String = "COMPLETED",
    val progress: Int = 100,
    val streamUrl: String = ""
)
