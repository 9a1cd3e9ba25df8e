/*
 * Builds two share links for an anime, a web URL and a custom-scheme app link, and sends them
 * through the Android share chooser. It also turns incoming URIs back into a DeepLinkTarget.
 * shareAnime passes the same id and episode to both builders, so the two links point at the same
 * target. parseDeepLinkUri accepts those shapes plus path-style web routes and AniList or
 * MyAnimeList URLs. It tries its sources in a fixed order: the query parameter, then the fragment
 * route, then the custom scheme, then http path segments, and the first match wins.
 */
package com.example.data.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.model.Anime

object ShareUtils {
    /**
     * Ends in a slash, so the query strings added by buildShareWebUrl follow it directly.
     */
    private const val WEB_BASE_URL = "https://zenith-anime.example/"

    /**
     * Generates a web redirect fallback URL.
     */
    fun buildShareWebUrl(animeId: String, episodeNumber: Int? = null): String {
        // The id is trimmed, so surrounding whitespace never reaches the link; the parser also
        // trims ids taken from the query.
        val cleanId = animeId.trim()
        // Only a positive episode gives a watch link; null, 0 or negative gives the details link.
        // For example ("abc ", 3) gives "?anime=abc&ep=3#watch/abc/3" after the base.
        return if (episodeNumber != null && episodeNumber > 0) {
            "${WEB_BASE_URL}?anime=$cleanId&ep=$episodeNumber#watch/$cleanId/$episodeNumber"
        } else {
            "${WEB_BASE_URL}?anime=$cleanId#details/$cleanId"
        }
    }

    /**
     * Standard Android deep link format for intercepting shares.
     */
    fun buildAppDeepLink(animeId: String, episodeNumber: Int? = null): String {
        val cleanId = animeId.trim()
        return if (episodeNumber != null && episodeNumber > 0) {
            "zenithanime://watch/$cleanId/$episodeNumber"
        } else {
            "zenithanime://anime/$cleanId"
        }
    }

    /**
     * Shares an anime using the standard Android share UI.
     */
    fun shareAnime(
        context: Context,
        anime: Anime,
        titleLanguagePreference: String = "English",
        episodeNumber: Int? = null
    ) {
        // Falls back to the stored title when the title in the preferred language is blank.
        val title = anime.displayTitle(titleLanguagePreference).ifBlank { anime.title }
        val webUrl = buildShareWebUrl(anime.id, episodeNumber)
        val appUrl = buildAppDeepLink(anime.id, episodeNumber)

        val shareText = buildString {
            if (episodeNumber != null && episodeNumber > 0) {
                append("Watch $title — Episode $episodeNumber on Zenith Anime!\n")
            } else {
                append("Watch $title on Zenith Anime!\n")
            }
            // The rating line is left out when the rating is 0 or below.
            if (anime.rating > 0) {
                append("⭐ Rating: ${anime.rating}/10\n")
            }
            append("\nStream on Web or Open in Zenith App:\n")
            append(webUrl)
            append("\n\nDirect App Link:\n")
            append(appUrl)
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, if (episodeNumber != null && episodeNumber > 0) "$title - Episode $episodeNumber" else title)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        val chooser = Intent.createChooser(shareIntent, "Share $title")
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws when starting the chooser.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    /**
     * Safely extracts deep links from an incoming Android intent URI.
     * Supports:
     * 1. `zenithanime://anime/{id}`
     * 2. `zenithanime://watch/{id}/{episodeNumber}`
     * 3. `zenithanime://watch/{id}?ep={ep}`
     * 4. `{WEB_BASE_URL}?anime={id}#details/{id}`
     * 5. `{WEB_BASE_URL}?anime={id}&ep={ep}#watch/{id}/{ep}`
     * 6. `{WEB_BASE_URL}watch/{id}/{ep}`
     * 7. `{WEB_BASE_URL}details/{id}`
     * 8. `https://anilist.co/anime/{id}`
     * 9. `https://myanimelist.net/anime/{id}`
     * Also supports query parameters including `ep` and `episode`.
     */
    fun parseDeepLink(intent: Intent?): DeepLinkTarget? {
        // Returns null both for a null intent and for an intent that carries no data URI.
        val uri = intent?.data ?: return null
        return parseDeepLinkUri(uri)
    }

    /**
     * Parses a raw Uri into a DeepLinkTarget.
     */
    fun parseDeepLinkUri(uri: Uri): DeepLinkTarget? {
        // A URI without a scheme is rejected. A missing host becomes an empty string, so the host
        // checks below need no null handling.
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: ""
        val pathSegments = uri.pathSegments ?: emptyList()

        // Parse episode parameter from query string (e.g. "ep" or "episode")
        val queryEp = uri.getQueryParameter("ep")
            ?: uri.getQueryParameter("episode")
        // A non-numeric value becomes null instead of failing. "ep" wins over "episode" when both
        // are present.
        val parsedQueryEp = queryEp?.toIntOrNull()

        // 1. Scan for "anime" or "id" query parameter (highest priority)
        val queryAnime = uri.getQueryParameter("anime")?.takeIf { it.isNotBlank() }
            ?: uri.getQueryParameter("id")?.takeIf { it.isNotBlank() }
        // Because this check runs first, links made by buildShareWebUrl are resolved here and
        // their fragment is never read. For example "?anime=abc&ep=3#watch/abc/3" gives ("abc",
        // 3).
        if (queryAnime != null) {
            return DeepLinkTarget(queryAnime.trim(), parsedQueryEp)
        }

        // 2. Parse Fragment Route: #watch/{id}/{ep} or #details/{id}
        val fragment = uri.fragment?.trim()?.removePrefix("/") ?: ""
        // A leading slash is stripped, so "#/watch/abc/2" splits to [watch, abc, 2] and gives
        // ("abc", 2). A watch route without an episode falls back to the query, then to 1. A
        // details route keeps a null episode unless the query has one.
        if (fragment.isNotEmpty()) {
            val frags = fragment.split("/").filter { it.isNotBlank() }
            if (frags.size >= 2) {
                val action = frags[0].lowercase()
                val id = frags[1]
                if (action == "watch") {
                    val ep = frags.getOrNull(2)?.toIntOrNull() ?: parsedQueryEp ?: 1
                    return DeepLinkTarget(id, ep)
                } else if (action == "details" || action == "anime") {
                    return DeepLinkTarget(id, parsedQueryEp)
                }
            }
        }

        // 3. Custom App URI Scheme: zenithanime:// or zenith://
        if (scheme == "zenithanime" || scheme == "zenith") {
            when (host) {
                "watch" -> {
                    val animeId = pathSegments.firstOrNull()?.takeIf { it.isNotBlank() }
                    if (animeId != null) {
                        val episodeStr = pathSegments.getOrNull(1)
                        val episodeNumber = episodeStr?.toIntOrNull() ?: parsedQueryEp ?: 1
                        return DeepLinkTarget(animeId, episodeNumber)
                    }
                }
                "anime", "details" -> {
                    val animeId = pathSegments.firstOrNull()?.takeIf { it.isNotBlank() }
                    if (animeId != null) {
                        val episodeStr = pathSegments.getOrNull(1)
                        val episodeNumber = episodeStr?.toIntOrNull() ?: parsedQueryEp
                        return DeepLinkTarget(animeId, episodeNumber)
                    }
                }
            }
            // Fallback: If host is digit, it is anime ID
            if (host.all { it.isDigit() } && host.isNotBlank()) {
                return DeepLinkTarget(host, parsedQueryEp)
            }
        }

        // 4. Web App URI Scheme: http:// or https://
        if (scheme == "http" || scheme == "https") {
            // Check AniList native share URLs
            if (host.contains("anilist.co") && pathSegments.size >= 2 && pathSegments[0].equals("anime", ignoreCase = true)) {
                val animeId = pathSegments[1]
                // A non-numeric AniList id returns null at once, without trying the generic path
                // parsing below.
                if (animeId.all { it.isDigit() }) {
                    return DeepLinkTarget(animeId, parsedQueryEp)
                }
                return null
            }

            // Check MyAnimeList native share URLs
            if (host.contains("myanimelist.net") && pathSegments.size >= 2 && pathSegments[0].equals("anime", ignoreCase = true)) {
                val malId = pathSegments[1]
                if (malId.all { it.isDigit() }) {
                    // MyAnimeList ids get the "mal_" prefix so they stay apart from bare numeric
                    // ids.
                    return DeepLinkTarget("mal_$malId", parsedQueryEp)
                }
                return null
            }

            // Parse generic segments like app/anime/ID or app/details/ID
            var animeIndex = -1
            // The first "anime" or "details" segment wins and the next segment is the id. This
            // runs before the watch scan, so "/watch/anime/x" gives ("x", query episode).
            for (i in pathSegments.indices) {
                if (pathSegments[i].equals("anime", ignoreCase = true) || pathSegments[i].equals("details", ignoreCase = true)) {
                    animeIndex = i
                    break
                }
            }
            if (animeIndex >= 0 && pathSegments.size > animeIndex + 1) {
                val animeId = pathSegments[animeIndex + 1]
                return DeepLinkTarget(animeId, parsedQueryEp)
            }

            // Parse generic segments like watch/ID/Episode
            var watchIndex = -1
            for (i in pathSegments.indices) {
                if (pathSegments[i].equals("watch", ignoreCase = true)) {
                    watchIndex = i
                    break
                }
            }
            // "/watch/abc" gives ("abc", 1). A non-numeric third segment falls back to the query
            // episode, then to 1.
            if (watchIndex >= 0 && pathSegments.size > watchIndex + 1) {
                val animeId = pathSegments[watchIndex + 1]
                val episodeNumber = pathSegments.getOrNull(watchIndex + 2)?.toIntOrNull() ?: parsedQueryEp ?: 1
                return DeepLinkTarget(animeId, episodeNumber)
            }
        }

        // Reached by any URI that no rule above matched, including http links without an anime,
        // details or watch segment.
        return null
    }
}
