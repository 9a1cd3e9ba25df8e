/*
 * Turns anime titles, relation types and formats into short display labels such as "Season 2",
 * "Final Part", "Specials" or "Next season". seasonNumberFromTitle drives everything: it tries
 * ordered regex patterns on the lowercased title, then falls back to roman numerals. seasonLabel
 * and seasonIndexInFranchise build on that number. The object holds no mutable state, only
 * precompiled regexes and lookup tables.
 */
package com.example.data.util

import java.util.Locale

object SeasonLabeler {
    /**
     * Sentinel returned for titles that mention a final season, part or cour, so that seasonLabel
     * can tell it apart from an ordinary number.
     */
    private const val FINAL_SEASON = 99

    val HIDDEN_RELATION_LABELS: Set<String> = setOf(
        "ADAPTATION",
        "SEQUEL",
        "PREQUEL",
        "PARENT",
        "SIDE_STORY",
        "SIDE STORY",
        "SPIN_OFF",
        "SPIN OFF",
        "ALTERNATIVE",
        "SUMMARY",
        "CHARACTER",
        "SOURCE",
        "COMPILATION",
        "CONTAINS",
        "OTHER"
    )

    /**
     * Keys are uppercased relation types; both underscore and space spellings are listed because
     * callers may pass either.
     */
    private val RELATION_LABELS = mapOf(
        "ADAPTATION" to "Same series",
        "SEQUEL" to "Next season",
        "PREQUEL" to "Previous season",
        "PARENT" to "Main story",
        "SIDE_STORY" to "Side story",
        "SIDE STORY" to "Side story",
        "SPIN_OFF" to "Spin-off",
        "SPIN OFF" to "Spin-off",
        "ALTERNATIVE" to "Alternate version",
        "SUMMARY" to "Recap",
        "CHARACTER" to "Character",
        "SOURCE" to "Source material",
        "COMPILATION" to "Compilation",
        "CONTAINS" to "Contains",
        "OTHER" to "Related"
    )

    private val FINAL_SEASON_REGEX = Regex(
        """\bfinal\s+(?:season|part|cour)\b"""
    )

    /**
     * All patterns run against lowercased text, so they list only lowercase letters, and they cap
     * numbers at two digits.
     */
    private val NTH_SEASON_REGEX = Regex("""\b(\d{1,2})(?:st|nd|rd|th)\s+season\b""")
    private val NTH_COUR_REGEX = Regex("""\b(\d{1,2})(?:st|nd|rd|th)\s+cour\b""")
    private val SEASON_NUMBER_REGEX = Regex("""\bseason\s+(\d{1,2})\b""")
    private val SEASON_ROMAN_REGEX = Regex("""\bseason\s+([ivxlcdm]{1,5})\b""")
    private val PART_REGEX = Regex("""\bpart\s+([0-9]{1,2}|[ivxlcdm]{1,5})\b""")
    private val COUR_NUMBER_REGEX = Regex("""\bcour\s+(\d{1,2})\b""")
    private val TOKEN_SPLIT_REGEX = Regex("""[^a-z0-9]+""")

    fun friendlyRelationLabel(relationType: String): String {
        // For example, " side-story " becomes "SIDE_STORY" here and maps to "Side story"; an
        // unknown "fan_made" falls through to titleCase and yields "Fan Made".
        val normalized = relationType.trim().uppercase().replace("-", "_")
        val label = RELATION_LABELS[normalized]
            ?: RELATION_LABELS[normalized.replace("_", " ")]
            ?: titleCase(relationType)
        return if (label.contains("adaptation", ignoreCase = true)) "Same series" else label
    }

    /**
     * Returns 0 when nothing is found and FINAL_SEASON for a final season. The patterns are
     * checked in a fixed order, so "2nd season part 2" yields the season number, not the part.
     */
    fun seasonNumberFromTitle(title: String): Int {
        val normalized = title.trim().lowercase()
        if (normalized.isEmpty()) return 0
        if (FINAL_SEASON_REGEX.containsMatchIn(normalized)) return FINAL_SEASON
        NTH_SEASON_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { return it }
        SEASON_NUMBER_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { return it }
        SEASON_ROMAN_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.let(::romanToInt)
            ?.takeIf { it > 0 }
            ?.let { return it }
        // Accepts either digits or a roman numeral after "part", so both "part 2" and "part ii"
        // give 2.
        PART_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { portion ->
                val n = portion.toIntOrNull() ?: romanToInt(portion)
                if (n > 0) return n
            }
        NTH_COUR_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { return it }
        COUR_NUMBER_REGEX.find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { return it }

        // Fallback example: in "show ii: the movie", the last token "movie" is not a numeral, but
        // the main segment before the colon ends in "ii", which gives 2.
        val tokens = normalized.split(TOKEN_SPLIT_REGEX).filter { it.isNotBlank() }

        // Fallback: look for a roman numeral at the end of the title, just
        // before a trailing "part" / "cour", or at the end of the main title
        // segment (before a colon or dash subtitle).
        val candidates = listOfNotNull(
            tokens.lastOrNull(),
            tokens.dropLast(1).lastOrNull()?.takeIf {
                // The next-to-last token is tried only when the title ends in "part" or "cour", so
                // that "show iii part" resolves to 3.
                tokens.last() in listOf("part", "cour")
            },
            normalized.substringBefore(':')
                .substringBefore(" - ")
                .substringBefore(" – ")
                .split(TOKEN_SPLIT_REGEX)
                .filter { it.isNotBlank() }
                .lastOrNull()
        )
        for (token in candidates) {
            // Single letters are skipped to avoid stray roman-numeral matches.
            if (token.length < 2) continue
            val resolved = romanToInt(token)
            // The range 2..12 keeps words such as "mix" or "civil", which are not canonical
            // numerals or fall outside the range, from becoming season numbers.
            if (resolved in 2..12) {
                return resolved
            }
        }
        return 0
    }

    fun seasonLabel(
        title: String,
        relationType: String,
        format: String,
        style: String
    ): String {
        // Special formats win over any season number in the title.
        when (format.trim().uppercase()) {
            "SPECIAL",
            "ONA",
            "OVA",
            "MUSIC" -> return "Specials"
        }

        val usePartWording = style.trim().equals("Part", ignoreCase = true)
        val seasonNumber = seasonNumberFromTitle(title)
        val label = when {
            // With style "Part" and title "X Season 3", this yields "Part 3"; with no number, the
            // relation label is used instead.
            seasonNumber == FINAL_SEASON -> if (usePartWording) "Final Part" else "Final Season"
            seasonNumber > 0 -> "${if (usePartWording) "Part " else "Season "}$seasonNumber"
            else -> friendlyRelationLabel(relationType)
        }
        return if (label.contains("adaptation", ignoreCase = true)) "Same series" else label
    }

    /**
     * Returns a 1-based position for [title] within [franchiseTitles].
     *
     * Counts the franchise titles whose inferred season number is either
     * missing (`0`) or lower than the target's, and returns that count + 1.
     * Returns 0 when [franchiseTitles] is empty or when no season number can
     * be inferred from [title].
     */
    fun seasonIndexInFranchise(title: String, franchiseTitles: List<String>): Int {
        // Only checks for an empty list here; the target title itself is counted if it appears in
        // the list, and so are duplicates.
        if (franchiseTitles.isEmpty()) return 0
        val targetSeason = seasonNumberFromTitle(title)
        if (targetSeason <= 0) return 0
        val earlier = franchiseTitles.count { t ->
            val s = seasonNumberFromTitle(t)
            // Position-zero titles (s <= 0) sort before any positive season.
            s in 1..<targetSeason || s <= 0
        }
        return earlier + 1
    }

    /**
     * Splits on underscores, hyphens and spaces and capitalises each word; blank input becomes
     * "Related".
     */
    private fun titleCase(raw: String): String =
        raw.trim()
            .replace("_", " ")
            .replace("-", " ")
            .trim()
            .ifEmpty { "Related" }
            .split(" ")
            .filter { it.isNotEmpty() }
            .joinToString(" ") { part ->
                part.lowercase().replaceFirstChar { it.uppercaseChar() }
            }

    private fun romanToInt(raw: String): Int {
        val normalized = raw.trim().lowercase()
        // Rejects any character outside the seven numeral letters before evaluating, so it returns
        // 0 rather than a partial value.
        if (normalized.isEmpty() || normalized.any { it !in "ivxlcdm" }) return 0

        val values = mapOf(
            'i' to 1,
            'v' to 5,
            'x' to 10,
            'l' to 50,
            'c' to 100,
            'd' to 500,
            'm' to 1000
        )

        var total = 0
        var previous = 0
        // Walks from right to left, subtracting a digit that is smaller than the largest seen to
        // its right. For "xix": x gives 10, i gives 10-1=9, x gives 19.
        normalized.reversed().forEach { ch ->
            val value = values[ch] ?: return 0
            total += if (value < previous) -value else value
            previous = maxOf(previous, value)
        }
        // Only accept canonical numerals.
        return if (toRoman(total) == normalized) total else 0
    }

    /**
     * Greedy conversion over descending values, including the subtractive pairs; for example, 14
     * becomes "x" and then "iv", giving "xiv". Non-positive input yields an empty string.
     */
    private fun toRoman(number: Int): String {
        if (number <= 0) return ""
        val numerals = listOf(
            1000 to "m",
            900 to "cm",
            500 to "d",
            400 to "cd",
            100 to "c",
            90 to "xc",
            50 to "l",
            40 to "xl",
            10 to "x",
            9 to "ix",
            5 to "v",
            4 to "iv",
            1 to "i"
        )
        var remaining = number
        return buildString {
            numerals.forEach { (value, numeral) ->
                while (remaining >= value) {
                    append(numeral)
                    remaining -= value
                }
            }
        }
    }
}
