/*
 * Keeps a fixed, ordered registry of streaming providers and chooses one by id, by id plus audio
 * language, or as the next one after the current provider. Every id lookup ignores case, and when
 * nothing matches it falls back to the first registered provider, so list order sets the default.
 */
package com.example.data.provider

class ProviderManager {
    private val providers = listOf(
        AniKotoProvider(),
        AniNekoProvider(),
        MegaPlayBuzzProvider(),
        AnimeGGProvider(),
        TryEmbedProvider(),
        MegaPlayProvider(),
        VidSrcProvider(),
        AnimeFlixProvider(),
        StreamWishProvider(),
        AniEmbedProvider(),
        VidukiProvider()
    )

    fun getAvailableProviders(): List<StreamingProvider> {
        return providers
    }

    fun getProvider(id: String): StreamingProvider {
        return providers.find { it.id.equals(id, ignoreCase = true) } ?: providers.first()
    }

    /**
     * A dub request keeps the requested provider only if it supports dub. Otherwise it tries the
     * provider with the exact, case-sensitive id aniembed, then any dub-capable provider, then the
     * first.
     */
    fun getProviderForLanguage(id: String, language: String): StreamingProvider {
        val isDub = language.equals("dub", ignoreCase = true)
        val requested = providers.find { it.id.equals(id, ignoreCase = true) }
        if (requested != null && (!isDub || requested.capabilities.supportsDub)) {
            return requested
        }

        if (isDub) {
            return providers.find { it.id == "aniembed" && it.capabilities.supportsDub }
                ?: providers.find { it.capabilities.supportsDub }
                ?: providers.first()
        }

        // Non-dub requests return the match, or the first provider when the id is unknown.
        return requested ?: providers.first()
    }

    fun getFallbackProvider(currentId: String): StreamingProvider {
        check(providers.isNotEmpty()) { "No streaming providers registered" }
        val index = providers.indexOfFirst { it.id.equals(currentId, ignoreCase = true) }
        return if (index >= 0) {
            // Wraps around, so with 11 providers index 10 gives (10 + 1) % 11 = 0, the first.
            providers[(index + 1) % providers.size]
        } else {
            providers.first()
        }
    }
}
