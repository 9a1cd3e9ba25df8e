/*
 * Checks ReviewRichParser's block split, image extraction and plain preview on one sample body,
 * then its inline annotated string, then ReviewRichContent's spoiler reveal in a composed screen.
 * Block parsing leaves inline markup in the paragraph text, and buildRichAnnotatedString later
 * turns that markup into styles and URL annotations.
 */
package com.example.ui.details

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.MyApplicationTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Review markup: the blocks, the preview, inline styles and links, and a spoiler drawn hidden. */
@RunWith(RobolectricTestRunner::class)
class ReviewRichParserTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * One sample covers each block kind: heading, numbered image, paragraph, bullets, divider,
     * quote, titled spoiler and captioned image.
     */
    private val body = "# Verdict\n~~~img220(https://x.test/a.png)~~~\nSome **bold** and [site](https://x.test/s).\n" +
        "- one\n- two\n---\n> quoted\n[spoiler=ending]He wins[/spoiler]\n![cap](https://x.test/b.png)"

    @Test
    fun blocksAndPreview() {
        // The ~~~img220(...)~~~ form carries the number after img, 220, while the ![cap](...) form
        // carries a caption and no number. Both bullet lines fold into one BulletList.
        assertEquals(
            listOf(
                ReviewBlock.Heading(1, "Verdict"),
                ReviewBlock.Image("https://x.test/a.png", 220),
                ReviewBlock.Paragraph("Some **bold** and [site](https://x.test/s)."),
                ReviewBlock.BulletList(listOf("one", "two")),
                ReviewBlock.Divider,
                ReviewBlock.Quote("quoted"),
                ReviewBlock.Spoiler("He wins", "ending"),
                ReviewBlock.Image("https://x.test/b.png", null, "cap")
            ),
            ReviewRichParser.parseBlocks(body)
        )
        // URLs come from both image forms, in the order they appear.
        assertEquals(listOf("https://x.test/a.png", "https://x.test/b.png"), ReviewRichParser.extractAllImageUrls(body))
        // No images, no spoiler text, no block markers; inline markup is left for the builder.
        assertEquals(
            "Verdict\nSome **bold** and [site](https://x.test/s).\n- one\n- two\nquoted",
            ReviewRichParser.extractCleanPreviewText(body)
        )
    }

    @Test
    fun inlineStylesAndUrlAnnotations() {
        // Markdown links and [url=...] tags both become plain text plus a URL annotation.
        // Underscores inside snake_case_name stay as written instead of starting italics.
        val text = ReviewRichParser.buildRichAnnotatedString(
            "Some **bold** and [site](https://x.test/s), [url=https://y.test]y[/url] snake_case_name", Color.Red, Color.White
        )
        assertEquals("Some bold and site, y snake_case_name", text.text)
        assertEquals(
            listOf("https://x.test/s", "https://y.test"),
            text.getStringAnnotations("URL", 0, text.length).map { it.item }
        )
        // single fails unless there is exactly one bold span, and that span must cover just
        // "bold".
        val bold = text.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        assertEquals("bold", text.text.substring(bold.start, bold.end))
    }

    @Test
    fun spoilerStaysHiddenUntilTapped() {
        compose.setContent {
            MyApplicationTheme { ReviewRichContent("Great show.\n~!The hero wins.!~", isExpanded = true, themeAccent = Color.Green) }
        }
        // The spoiler body is absent until the reveal button is clicked; the preview drops ~!...!~
        // spoilers too.
        compose.onNodeWithText("The hero wins.").assertDoesNotExist()
        compose.onNodeWithText("Reveal Spoiler (Tap to view)").performClick()
        compose.onNodeWithText("The hero wins.").assertExists()
        assertFalse(ReviewRichParser.extractCleanPreviewText("Great show.\n~!The hero wins.!~").contains("hero"))
    }
}
