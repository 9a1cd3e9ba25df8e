/*
 * Checks that SeasonLabeler reads a season number out of a title, turns it into a label by format,
 * style and relation, and tidies raw relation names into display text. Each assertion carries its
 * input as the message, so a failing case names its title.
 */
package com.example.data.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** Season numbers from titles, and the labels built on them. */
class SeasonLabelerTest {
    @Test
    fun seasonNumbersFromTitles() {
        // Spelled ordinals, digits and Roman numerals after Season, Part or Cour all count, and so
        // does a bare numeral before a colon. Numeral letters inside plain words, as in "Civil
        // Mix", and the empty title give 0.
        val cases = mapOf(
            "Show 2nd Season Part 2" to 2,
            "Show Season 3" to 3,
            "Show Season IV" to 4,
            "Show Part ii" to 2,
            "Show Cour 2" to 2,
            "Show III: The Movie" to 3,
            "Civil Mix" to 0,
            "" to 0,
        )
        cases.forEach { (title, n) -> assertEquals(title, n, SeasonLabeler.seasonNumberFromTitle(title)) }
    }

    @Test
    fun labelsByFormatStyleAndRelation() {
        // An OVA format gives Specials whatever the number. The Part style keeps the title's
        // number, a title naming the final season gives Final Season, and a title with no number
        // gives Next season.
        assertEquals("Specials", SeasonLabeler.seasonLabel("Show Season 2", "SEQUEL", "OVA", "Season"))
        assertEquals("Part 3", SeasonLabeler.seasonLabel("Show Season 3", "SEQUEL", "TV", "Part"))
        assertEquals("Final Season", SeasonLabeler.seasonLabel("Show The Final Season", "SEQUEL", "TV", "Season"))
        assertEquals("Next season", SeasonLabeler.seasonLabel("Show", "SEQUEL", "TV", "Season"))
        // Relation names are trimmed and their hyphens and underscores split, but the case
        // differs: side-story gives "Side story", while fan_made gives "Fan Made".
        assertEquals("Same series", SeasonLabeler.friendlyRelationLabel("ADAPTATION"))
        assertEquals("Side story", SeasonLabeler.friendlyRelationLabel(" side-story "))
        assertEquals("Fan Made", SeasonLabeler.friendlyRelationLabel("fan_made"))
    }

    @Test
    fun positionInFranchise() {
        val franchise = listOf("Show", "Show Season 2", "Show Season 3")
        // The franchise's second entry gives 2, while the base title and an empty franchise both
        // give 0.
        assertEquals(2, SeasonLabeler.seasonIndexInFranchise("Show Season 2", franchise))
        assertEquals(0, SeasonLabeler.seasonIndexInFranchise("Show", franchise))
        assertEquals(0, SeasonLabeler.seasonIndexInFranchise("Show Season 2", emptyList()))
    }
}
