package com.example.data.resolver

/**
 * Outcome of resolving streams from one server.
 */
data class ResolveAttempt(
    val resolverId: String,
    val resolverName: String,
    val sources: List<StreamSource>,
    val error: String? = null,
    /** Audio languages the provider reported for this attempt. */
    val availableAudioLanguages: Set<String> = emptySet(),
    /** True when this attempt's provider signalled the requested dub isn't available. */
    val dubUnavailable: Boolean = false
)
