/*
 * Maps user-facing server ids onto a fixed, ordered list of native resolvers, normalizing aliases
 * before lookup. serverOptions merges those resolvers with embed-only picker entries, and
 * isExplicitEmbedServer tells the two kinds apart. resolve orders the resolvers starting from the
 * preferred id, calls each in turn and records every outcome in a ResolveResult. pickForDownload
 * chooses one source from an already resolved list.
 */
package com.example.data.resolver

import android.util.Log
import com.example.data.model.Anime
import com.example.data.model.Episode
import java.util.concurrent.CancellationException

/**
 * The single entry point for mapping an [Episode] to playable sources.
 *
 * Resolvers are tried with the preferred one first, followed by the remaining ones,
 * and the first one to return non-empty sources wins. The result includes every attempt
 * so the UI can show why playback fell back to another source.
 */
class StreamResolverRegistry {

    /**
     * This order is the fallback order resolve uses after the preferred resolver, and the order of
     * remote entries in serverOptions.
     */
    private val resolvers: List<AnimeStreamResolver> = listOf(
        AnikotoResolver(),
        AllAnimeResolver()
    )

    fun allResolvers(): List<AnimeStreamResolver> = resolvers

    fun resolverFor(serverId: String): AnimeStreamResolver? {
        // Aliases are mapped before matching, so "zoro" finds a resolver whose id is "mega". The
        // match ignores case, and an unknown id yields null.
        val normalized = normalizeResolverId(serverId)
        return resolvers.find { it.id.equals(normalized, ignoreCase = true) }
    }

    fun normalizeResolverId(serverId: String): String {
        // Input is trimmed and lowercased first, so " HiAnime " becomes "mega". Unlisted ids pass
        // through lowercased.
        val lower = serverId.trim().lowercase()
        return when (lower) {
            "anikoto", "aniwatch", "zoro", "hianime", "megacloud" -> "mega"
            "animekai" -> "allanime"
            else -> lower
        }
    }

    /**
     * Whether the server is an embed/WebView-only server rather than a native resolver.
     */
    fun isExplicitEmbedServer(serverId: String): Boolean {
        val lower = serverId.trim().lowercase()
        if (lower == EMBED_SERVER_ID) return true
        // This is checked before the fixed set, so an id that reaches a native resolver, even
        // through an alias, is never treated as embed.
        if (resolverFor(lower) != null) return false // native / resolver-backed
        return lower in setOf(
            "aniembed", "viduki", "anineko", "animegg",
            "s1", "s2", "s3", "s4", "s5", "s6"
        )
    }

    /** The full ordered list of servers shown in the picker (resolvers + embed fallback). */
    fun serverOptions(): List<ServerOption> {
        // Only the "mega" id gets custom text. Other resolvers use their own display name and a
        // generic description.
        val remote = resolvers.map { r ->
            ServerOption(
                id = r.id,
                displayName = when (r.id) {
                    "mega" -> "Mega (Recommended)"
                    else -> r.displayName
                },
                description = when (r.id) {
                    "mega" -> "High-speed direct HLS • downloads supported"
                    else -> "Direct stream • downloads supported"
                },
                isRemote = true
            )
        }
        val embeds = listOf(
            ServerOption("aniembed", "AniEmbed (aniembed.se)", "Fast embed • AniList synced • Sub & Dub", isRemote = false),
            ServerOption("viduki", "Viduki (viduki.net)", "Multi-stream embed • Minimal ads", isRemote = false),
            ServerOption(EMBED_SERVER_ID, "Built-in player (embeds)", "Fallback player • auto server cycle", isRemote = false)
        )
        return remote + embeds
    }

    /**
     * Resolves playable sources, trying the preferred server first and falling back to the
     * remaining resolvers. Stops as soon as a resolver yields sources.
     */
    suspend fun resolve(
        anime: Anime,
        episode: Episode,
        language: String,
        preferredServerId: String,
        autoFailover: Boolean = true,
        maxAttempts: Int = 3
    ): ResolveResult {
        val preferred = resolverFor(preferredServerId)
        // With preferred "zoro" and failover on, the "mega" resolver, if one exists, goes first
        // and the rest follow. With failover off, only that resolver is tried. An unknown
        // preferred id still tries every resolver.
        val ordered = buildList {
            preferred?.let { add(it) }
            if (autoFailover || preferred == null) {
                addAll(resolvers.filter { it.id != preferred?.id })
            }
        }.distinctBy { it.id }.take(maxAttempts.coerceAtLeast(1))

        val attempts = mutableListOf<ResolveAttempt>()
        for (resolver in ordered) {
            val output = try {
                resolver.resolve(anime, episode, language)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Never let one broken source take down playback — surface it and fall back.
                Log.w(TAG, "${resolver.id} threw ${t.javaClass.simpleName}: ${t.message}")
                // An exception becomes an empty output carrying the exception's simple class name,
                // so the loop moves on to the next resolver.
                AnimeStreamResolver.Output(emptyList(), error = t.javaClass.simpleName)
            }
            attempts.add(
                ResolveAttempt(
                    resolverId = resolver.id,
                    resolverName = resolver.displayName,
                    sources = output.sources,
                    error = output.error,
                    availableAudioLanguages = output.availableAudioLanguages,
                    dubUnavailable = output.dubUnavailable
                )
            )
            // Failed attempts stay in the list ahead of the winning one. If nothing yields
            // sources, every recorded attempt is empty.
            if (output.sources.isNotEmpty()) break
        }

        return ResolveResult(
            attempts = attempts,
            queryTitle = anime.title,
            requestedLanguage = language
        )
    }

    companion object {
        /** Sentinel id used for the "embed / browser" provider (not a native resolver). */
        const val EMBED_SERVER_ID = "embed"

        /**
         * Picks a source for offline download: the one matching the requested quality,
         * otherwise the first progressive one, otherwise the first source.
         */
        fun pickForDownload(sources: List<StreamSource>, preferredQuality: String): StreamSource? {
            if (sources.isEmpty()) return null
            // Extracts the numeric resolution (e.g. 720, 1080) from a quality label.
            fun quality(label: String): Int? =
                Regex("(\\d{3,4})").find(label)?.groupValues?.getOrNull(1)?.toIntOrNull()

            // "1080p" gives 1080 and picks the first source whose label also parses to 1080.
            // "auto" yields null and skips to the progressive check.
            val requested = quality(preferredQuality)
            if (requested != null) {
                sources.firstOrNull { quality(it.qualityLabel) == requested }?.let { return it }
            }
            // sources is known to be non-empty here, so first() cannot throw.
            return sources.firstOrNull { it.isProgressive }
                ?: sources.first()
        }

        private const val TAG = "ZenithResolver"
    }
}
