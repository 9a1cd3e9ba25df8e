/*
 * Maps watch states to display labels and storage keys, and parses loose raw text back into a
 * state.
 */
package com.example.data.model

enum class WatchStatus(val displayName: String, val key: String) {
    WATCHING("Watching", "watching"),
    COMPLETED("Completed", "completed"),
    ON_HOLD("On Hold", "on_hold"),
    DROPPED("Dropped", "dropped"),
    PLAN_TO_WATCH("Plan to Watch", "plan_to_watch");

    companion object {
        /** Matches a raw value against enum names or keys; falls back to [WATCHING]. */
        fun fromRaw(raw: String?): WatchStatus {
            // Trimming, uppercasing and turning hyphens and spaces into underscores lets "plan to
            // watch" match PLAN_TO_WATCH.
            val cleaned = raw?.trim()?.uppercase()?.replace("-", "_")?.replace(" ", "_") ?: return WATCHING
            return values().find { it.name == cleaned || it.key.uppercase() == cleaned } ?: WATCHING
        }
    }
}
