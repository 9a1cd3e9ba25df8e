/*
 * The contract every native stream resolver fulfils: an id and name for the server picker, and a
 * resolve call that turns one episode into playable sources. Output carries those sources with
 * their subtitles, or an error note, plus the audio languages the server reported for the episode.
 */
package com.example.data.resolver

import com.example.data.model.Anime
import com.example.data.model.Episode

interface AnimeStreamResolver {
    val id: String
    val displayName: String
    val isRemote: Boolean

    suspend fun resolve(anime: Anime, episode: Episode, language: String): Output

    /**
     * Result of one resolve or extract call. Empty sources mean failure, and error then says why.
     */
    data class Output(
        val sources: List<StreamSource>,
        val subtitles: List<SubtitleTrack> = emptyList(),
        val error: String? = null,
        /** Audio languages ("sub", "dub") the server lists for this episode. */
        val availableAudioLanguages: Set<String> = emptySet(),
        /** True when dub was asked for and the server offers only sub. */
        val dubUnavailable: Boolean = false
    )
}
