package com.example.data.resolver

/** One playable stream resolved from any server. */
data class StreamSource(
    val url: String,
    val qualityLabel: String,
    val isHls: Boolean,
    val audioLanguage: String,
    val serverId: String,
    val serverName: String,
    /** Headers the player must send with the stream request. */
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrack> = emptyList(),
    /** Whether the URL is a single self-contained media file rather than a segmented playlist. */
    val isProgressive: Boolean = false,
    /** Audio renditions offered by this stream; often empty. */
    val audioTracks: List<AudioTrackOption> = emptyList(),
) {
    /** Identity built from server, quality and URL. */
    val key: String get() = "$serverId|$qualityLabel|$url"
}
