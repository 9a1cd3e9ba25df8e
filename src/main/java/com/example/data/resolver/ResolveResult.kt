/*
 * Gathers the per-server attempts for one episode lookup and derives from them the combined source
 * list, the union of reported audio languages and a message shown to the user. The two lists are
 * computed once at construction, while the dub check and the summary are recomputed from them on
 * each read.
 */
package com.example.data.resolver

data class ResolveResult(
    val attempts: List<ResolveAttempt>,
    val queryTitle: String,
    val requestedLanguage: String = "sub"
) {
    /**
     * Sources keep the order of the attempts, so earlier servers come first.
     */
    val sources: List<StreamSource> = attempts.flatMap { it.sources }

    /**
     * Every audio language any provider reported for this episode, independent
     * of what actually resolved — the union across attempts even on failure.
     */
    val availableAudioLanguages: Set<String> =
        attempts.flatMap { it.availableAudioLanguages }.toSet()

    val hasAnySource: Boolean
        get() = sources.isNotEmpty()

    /**
     * True when the user asked for a Dub and nothing resolved AND either some
     * provider explicitly said the dub isn't available, or the reported audio
     * languages include Sub but not Dub.
     */
    val isDubUnavailable: Boolean
        get() {
            // The requested language is compared case-insensitively, but the set lookups need
            // lowercase "sub" and "dub". For example, a request for "DUB" with no sources and one
            // attempt reporting {"sub"} gives true.
            if (!requestedLanguage.equals("dub", ignoreCase = true) || hasAnySource) return false
            val explicit = attempts.any { it.dubUnavailable }
            val reportedButNoDub = availableAudioLanguages.contains("sub") &&
                !availableAudioLanguages.contains("dub")
            return explicit || reportedButNoDub
        }

    /**
     * Checks run in priority order: any source gives generic text, then the dub notice, then no
     * attempts. Otherwise it returns one bullet line per empty attempt, showing its error or "No
     * stream returned".
     */
    fun failureSummary(): String {
        if (hasAnySource) return "No playable stream found."
        if (isDubUnavailable) {
            return "English Dub audio is not available for this episode yet. " +
                "Subtitled (SUB) audio is available."
        }
        if (attempts.isEmpty()) return "No servers were available for this episode."
        val parts = attempts.filter { it.sources.isEmpty() }.map {
            val reason = it.error?.takeIf(String::isNotBlank) ?: "No stream returned"
            "• ${it.resolverName}: $reason"
        }
        return if (parts.isEmpty()) "No playable stream found." else parts.joinToString("\n")
    }
}
