/*
 * Deletes an episode's download, keyed as "animeId_episodeNumber", only if that record exists and
 * is marked COMPLETED.
 */
package com.example.data.download

/**
 * Silent removal of the given episode's completed download (if any).
 */
suspend fun AnimeDownloadManager.deleteByEpisode(animeId: String, episodeNumber: Int) {
    val id = "${animeId}_$episodeNumber"
    val item = database.downloadDao().getDownloadById(id) ?: return
    if (item.status != "COMPLETED") return
    deleteDownload(id)
}
