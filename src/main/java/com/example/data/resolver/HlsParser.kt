package com.example.data.resolver

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parses a (master or media) M3U8 playlist, resolves relative URIs, and
 * extracts quality variants (height) and every media-element segment.
 */
object HlsParser {

    data class Variant(
        val url: String,
        val resolution: String, // e.g. "1920x1080" or "1080"
        val bandwidth: Int,
        /** HLS CODECS attribute. */
        val codecs: String = ""
    ) {
        val height: Int
            get() {
                // The first pattern takes a 3–4 digit run that follows "x" or a word boundary and
                // ends at a boundary, optionally after "p". For "1920x1080" it can't end at "1920"
                // because "x" follows, so it yields 1080; "1080p" also yields 1080.
                val match = Regex("""(?:x|\b)(\d{3,4})p?\b""").find(resolution)
                // If the first pattern fails, the first 3–4 digit run is used; otherwise 0, which
                // makes the label "Auto".
                return match?.groupValues?.getOrNull(1)?.toIntOrNull()
                    ?: Regex("""(\d{3,4})""").find(resolution)?.groupValues?.getOrNull(1)?.toIntOrNull()
                    ?: 0
            }
        val label: String get() = if (height > 0) "${height}p" else "Auto"
    }

    fun isMaster(playlist: String): Boolean = playlist.contains("#EXT-X-STREAM-INF")

    /** Resolve a possibly-relative URI against the playlist's own URL. */
    fun resolveUri(baseUrl: String, uri: String): String {
        val cleaned = uri.trim()
        // Absolute http(s) URIs are returned unchanged without parsing the base.
        if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) return cleaned
        return runCatching {
            // OkHttp resolves relative paths against the playlist URL. If the base can't be parsed
            // or resolution yields null or throws, the trimmed raw URI is returned instead.
            baseUrl.toHttpUrlOrNull()?.resolve(cleaned)?.toString() ?: cleaned
        }.getOrElse { cleaned }
    }

    /** Returns all available video variants from a master playlist. */
    fun variants(playlistUrl: String, playlist: String): List<Variant> {
        val lines = playlist.lines()
        val result = mutableListOf<Variant>()
        lines.forEachIndexed { index, line ->
            if (line.trim().startsWith("#EXT-X-STREAM-INF")) {
                // The variant URI is the first later line that is neither blank nor a tag, so
                // blank lines and tags in between are skipped. A tag with no such line adds no
                // variant.
                val nextLine = lines.drop(index + 1).firstOrNull { it.isNotBlank() && !it.trim().startsWith("#") }
                if (nextLine != null) {
                    // Only the height is captured and stored as "<height>p" (for example "720p").
                    // Without RESOLUTION the string is empty, so the height is 0.
                    val resolution = Regex("""RESOLUTION=\d+x(\d+)""").find(line)?.groupValues?.getOrNull(1)
                    val bandwidth = Regex("""BANDWIDTH=(\d+)""").find(line)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                    val codecs = Regex("""CODECS="([^"]+)"""").find(line)?.groupValues?.getOrNull(1) ?: ""
                    result.add(
                        Variant(
                            url = resolveUri(playlistUrl, nextLine),
                            resolution = resolution?.let { "${it}p" } ?: "",
                            bandwidth = bandwidth,
                            codecs = codecs
                        )
                    )
                }
            }
        }
        // Sorted tallest first and then by bandwidth, so height-0 variants end up last.
        return result.sortedWith(compareByDescending<Variant> { it.height }.thenByDescending { it.bandwidth })
    }

    /** Returns all segment URIs (absolute) from a media playlist, in order. */
    fun segments(playlistUrl: String, playlist: String): List<String> =
        playlist.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { resolveUri(playlistUrl, it) }

    /**
     * Parses `#EXT-X-MEDIA:TYPE=AUDIO` entries from a master playlist.
     * Each audio rendition (sub/dub) becomes a selectable track.
     */
    fun audioTracks(playlistUrl: String, playlist: String): List<AudioTrackOption> {
        val result = mutableListOf<AudioTrackOption>()
        // The line index goes into the id, so duplicate group and language pairs still get
        // distinct ids.
        playlist.lines().forEachIndexed { idx, raw ->
            val line = raw.trim()
            if (!line.startsWith("#EXT-X-MEDIA", ignoreCase = true)) return@forEachIndexed
            // Tags such as #EXT-X-MEDIA-SEQUENCE also match the prefix check above, but they have
            // no TYPE and are dropped here.
            val type = attrValue(line, "TYPE") ?: return@forEachIndexed
            if (!type.equals("AUDIO", ignoreCase = true)) return@forEachIndexed
            // The fallback name counts the tracks accepted so far, so an unnamed third audio entry
            // becomes "Audio 3".
            val name = attrValue(line, "NAME") ?: "Audio ${result.size + 1}"
            val lang = attrValue(line, "LANGUAGE") ?: name
            val groupId = attrValue(line, "GROUP-ID") ?: "audio"
            val isDefault = attrValue(line, "DEFAULT")
            val uri = attrValue(line, "URI")?.takeIf { it.isNotBlank() }
            // The dub flag is a substring test on name plus language. NAME="English",
            // LANGUAGE="ja" gives true through "eng".
            val isDub = (name + " " + lang).lowercase().contains("eng") ||
                (name + " " + lang).lowercase().contains("dub") ||
                (name + " " + lang).lowercase().contains("en-") ||
                lang.equals("en", ignoreCase = true)
            result.add(
                AudioTrackOption(
                    id = "$groupId|$lang|$idx",
                    label = name,
                    language = lang,
                    playlistUrl = uri?.let { resolveUri(playlistUrl, it) },
                    isDub = isDub,
                    isDefault = "YES".equals(isDefault, ignoreCase = true)
                )
            )
        }
        return result
    }

    private fun attrValue(line: String, key: String): String? {
        // Quoted values are tried first, so values containing commas (such as CODECS lists) stay
        // whole.
        val quoted = Regex("""$key="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1)
        if (quoted != null) return quoted
        // An unquoted value stops at the next comma or whitespace; null means the key is absent.
        return Regex("""$key=([^,\s]+)""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1)
    }

    /** Picks the best variant matching user quality preference (e.g. "Auto", "720", "1080"). */
    fun pick(variants: List<Variant>, preferredLabel: String): Variant? {
        if (variants.isEmpty()) return null
        val sorted = variants.sortedWith(compareByDescending<Variant> { it.height }.thenByDescending { it.bandwidth })
        // The preference is the first 3–4 digit run. A label with no digits behaves like "Auto"
        // and returns the top variant.
        val preferred = Regex("""(\d{3,4})""").find(preferredLabel)?.groupValues?.getOrNull(1)?.toIntOrNull()
        return when {
            preferredLabel.equals("Auto", true) || preferred == null -> sorted.first()
            else -> {
                // prefer the highest height <= preferred, else the lowest height; highest bandwidth among equals
                val below = sorted.filter { it.height in 1..preferred }
                // Ties in height are broken by the highest bandwidth. If nothing fits, for example
                // a preference of 360, the lowest height in the sorted list is used, and that can
                // be 0.
                if (below.isNotEmpty()) below.maxBy { it.height }.let { v -> below.filter { it.height == v.height }.maxByOrNull { it.bandwidth } ?: below.first() }
                else sorted.filter { it.height == sorted.last().height }.maxByOrNull { it.bandwidth } ?: sorted.last()
            }
        }
    }
}
