/*
 * Reads the markup of review bodies for ReviewRichContent. Bodies come from the reviews API (plain
 * text with BBCode such as [b], [spoiler] and [url=]) and from the catalogue (markdown plus its own
 * markup: img220(url), ~~~centered~~~, ~!spoiler!~, and HTML already turned into newlines and
 * ![](url) images). parseBlocks splits a body into ReviewBlocks, extractAllImageUrls and
 * extractCleanPreviewText feed the collapsed preview, and buildRichAnnotatedString styles the
 * inline markup (bold, italic, strike, links tagged "URL") of one block's text.
 */
package com.example.ui.details

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

object ReviewRichParser {
    private val SPOILER_REGEX = Regex(
        """~!(.*?)!~|\[spoiler(?:=([^\]]*))?](.*?)\[/spoiler]""",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )
    private val CENTER_REGEX = Regex(
        """~~~(.*?)~~~|<center>(.*?)</center>|\[center](.*?)\[/center]""",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
    )

    /** Group 1 is the width hint of img220(url), group 2 or 4 or 5 the URL, group 3 the alt text. */
    private val IMAGE_REGEX = Regex(
        """img(\d*)%?\((https?://[^)\s]+)\)|!\[([^\]]*)]\((https?://[^)\s]+)\)|\[img](https?://[^\[\s]+)\[/img]""",
        RegexOption.IGNORE_CASE
    )
    private val HEADING_REGEX = Regex("""^(#{1,6})\s+(.*)$""")
    private val BULLET_REGEX = Regex("""^[-*+•]\s+(.*)$""")
    private val DIVIDER_REGEX = Regex("""^(?:-{3,}|\*{3,}|_{3,}|\[hr])$""", RegexOption.IGNORE_CASE)
    private val LEFTOVER_TAG_REGEX = Regex(
        """\[/?(?:b|i|u|s|color|size|font|quote|justify|right|left|list|yt|sub|sup)(?:=[^\]]*)?]|</?(?:p|span|div|h\d|blockquote|ul|ol|li|strong|em|b|i|u|del|s)\b[^>]*>""",
        RegexOption.IGNORE_CASE
    )

    /** One inline markup form: the text group, the URL group (links only) and the style it gets. */
    private class InlineRule(val regex: Regex, val textGroup: Int, val urlGroup: Int = -1, val style: SpanStyle? = null)

    private val BOLD = SpanStyle(fontWeight = FontWeight.Bold)
    private val ITALIC = SpanStyle(fontStyle = FontStyle.Italic)
    private val STRIKE = SpanStyle(textDecoration = TextDecoration.LineThrough)
    private val UNDERLINE = SpanStyle(textDecoration = TextDecoration.Underline)

    /** Earlier rules win when two forms start at the same character, so ** is read before *. */
    private val INLINE_RULES = listOf(
        InlineRule(Regex("""\[([^\]]+)]\((https?://[^)\s]+)\)"""), 1, 2),
        InlineRule(Regex("""\[url=([^\]]+)](.+?)\[/url]""", RegexOption.IGNORE_CASE), 2, 1),
        InlineRule(Regex("""\[url](.+?)\[/url]""", RegexOption.IGNORE_CASE), 1, 1),
        InlineRule(Regex("""<a\s+[^>]*href=["']([^"']+)["'][^>]*>(.+?)</a>""", RegexOption.IGNORE_CASE), 2, 1),
        InlineRule(Regex("""https?://[^\s<>\[\]()]+"""), 0, 0),
        InlineRule(Regex("""\*\*(.+?)\*\*|__(.+?)__"""), 1, style = BOLD),
        InlineRule(Regex("""\[b](.+?)\[/b]|<(?:b|strong)>(.+?)</(?:b|strong)>""", RegexOption.IGNORE_CASE), 1, style = BOLD),
        InlineRule(Regex("""(?<![*\w])\*(?!\s)(.+?)(?<!\s)\*(?![*\w])|(?<![_\w])_(?!\s)(.+?)(?<!\s)_(?![_\w])"""), 1, style = ITALIC),
        InlineRule(Regex("""\[i](.+?)\[/i]|<(?:i|em)>(.+?)</(?:i|em)>""", RegexOption.IGNORE_CASE), 1, style = ITALIC),
        InlineRule(Regex("""~~(.+?)~~|\[s](.+?)\[/s]|<(?:del|s)>(.+?)</(?:del|s)>""", RegexOption.IGNORE_CASE), 1, style = STRIKE),
        InlineRule(Regex("""\[u](.+?)\[/u]|<u>(.+?)</u>""", RegexOption.IGNORE_CASE), 1, style = UNDERLINE)
    )

    /** Splits a review body into blocks, in reading order. */
    fun parseBlocks(raw: String): List<ReviewBlock> {
        val blocks = mutableListOf<ReviewBlock>()
        forEachSegment(SPOILER_REGEX, normalize(raw), { text ->
            forEachSegment(CENTER_REGEX, text, { plain -> parseLines(plain, false, blocks) }) { center ->
                parseLines(center.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty(), true, blocks)
            }
        }) { spoiler ->
            val body = spoiler.groupValues[1].ifEmpty { spoiler.groupValues[3] }.trim()
            val label = spoiler.groupValues[2].trim().ifEmpty { "Spoiler" }
            if (body.isNotEmpty()) blocks += ReviewBlock.Spoiler(body, label)
        }
        return blocks
    }

    /** Every image URL in the body, spoilers included, without repeats. */
    fun extractAllImageUrls(raw: String): List<String> =
        IMAGE_REGEX.findAll(raw).map { imageUrl(it) }.distinct().toList()

    /**
     * The body as running text for the collapsed preview: images and spoilers left out, block
     * markers and centering dropped, blank lines collapsed. Inline markup stays for
     * buildRichAnnotatedString.
     */
    fun extractCleanPreviewText(raw: String): String =
        normalize(raw)
            .replace(SPOILER_REGEX, "")
            .replace(IMAGE_REGEX, "")
            .replace(CENTER_REGEX) { m -> m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty() }
            .lines()
            .map { line ->
                val t = line.trim()
                when {
                    DIVIDER_REGEX.matches(t) -> ""
                    else -> t.replace(HEADING_REGEX, "$2").removePrefix(">").trim()
                }
            }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    /**
     * Styles the inline markup of [text]: bold, italic, strike and underline runs, and links drawn
     * in [accent] with a "URL" string annotation holding the address. The rest is [baseColor].
     */
    fun buildRichAnnotatedString(text: String, accent: Color, baseColor: Color): AnnotatedString =
        buildAnnotatedString {
            withStyle(SpanStyle(color = baseColor)) {
                appendInline(text, accent)
            }
        }

    private fun AnnotatedString.Builder.appendInline(text: String, accent: Color) {
        var pos = 0
        while (pos < text.length) {
            // The earliest match over all rules; a tie goes to the rule listed first.
            var best: Pair<InlineRule, MatchResult>? = null
            for (rule in INLINE_RULES) {
                val m = rule.regex.find(text, pos) ?: continue
                if (best == null || m.range.first < best.second.range.first) best = rule to m
            }
            if (best == null) {
                append(cleanPlain(text.substring(pos)))
                return
            }
            val (rule, m) = best
            append(cleanPlain(text.substring(pos, m.range.first)))
            // Rules with alternatives keep their text in the first group that matched.
            val inner = if (rule.textGroup == 0) m.value
            else m.groupValues.drop(rule.textGroup).firstOrNull { it.isNotEmpty() }.orEmpty()
            if (rule.urlGroup >= 0) {
                val url = m.groupValues[rule.urlGroup].trim()
                pushStringAnnotation(tag = "URL", annotation = url)
                withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) {
                    append(cleanPlain(inner))
                }
                pop()
            } else {
                withStyle(rule.style!!) { appendInline(inner, accent) }
            }
            pos = m.range.last + 1
        }
    }

    private fun cleanPlain(text: String) = text.replace(LEFTOVER_TAG_REGEX, "")

    private fun normalize(raw: String) = raw.replace("\r\n", "\n").replace('\r', '\n')

    private fun imageUrl(m: MatchResult) = m.groupValues[2].ifEmpty { m.groupValues[4] }.ifEmpty { m.groupValues[5] }

    /** Calls [onText] for the text between matches of [regex] and [onMatch] for each match. */
    private fun forEachSegment(regex: Regex, text: String, onText: (String) -> Unit, onMatch: (MatchResult) -> Unit) {
        var pos = 0
        regex.findAll(text).forEach { m ->
            if (m.range.first > pos) onText(text.substring(pos, m.range.first))
            onMatch(m)
            pos = m.range.last + 1
        }
        if (pos < text.length) onText(text.substring(pos))
    }

    /** Line blocks: headings, dividers, quotes, bullet lists, images and paragraphs. */
    private fun parseLines(text: String, centered: Boolean, blocks: MutableList<ReviewBlock>) {
        val paragraph = mutableListOf<String>()
        val quote = mutableListOf<String>()
        val bullets = mutableListOf<String>()
        fun flush() {
            if (paragraph.isNotEmpty()) blocks += ReviewBlock.Paragraph(paragraph.joinToString("\n"), centered)
            if (quote.isNotEmpty()) blocks += ReviewBlock.Quote(quote.joinToString("\n"))
            if (bullets.isNotEmpty()) blocks += ReviewBlock.BulletList(bullets.toList())
            paragraph.clear(); quote.clear(); bullets.clear()
        }
        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            val heading = HEADING_REGEX.find(line)
            val bullet = BULLET_REGEX.find(line)
            when {
                line.isEmpty() -> flush()
                DIVIDER_REGEX.matches(line) -> { flush(); blocks += ReviewBlock.Divider }
                heading != null -> {
                    flush()
                    blocks += ReviewBlock.Heading(heading.groupValues[1].length, heading.groupValues[2].trim(), centered)
                }
                line.startsWith(">") -> {
                    if (paragraph.isNotEmpty() || bullets.isNotEmpty()) flush()
                    quote += line.removePrefix(">").trim()
                }
                bullet != null -> {
                    if (paragraph.isNotEmpty() || quote.isNotEmpty()) flush()
                    bullets += bullet.groupValues[1]
                }
                IMAGE_REGEX.containsMatchIn(line) -> {
                    // Images stand as their own blocks; the text around them stays paragraph text.
                    forEachSegment(IMAGE_REGEX, line, { part ->
                        if (part.isNotBlank()) {
                            if (quote.isNotEmpty() || bullets.isNotEmpty()) flush()
                            paragraph += part.trim()
                        }
                    }) { m ->
                        flush()
                        blocks += ReviewBlock.Image(imageUrl(m), m.groupValues[1].toIntOrNull(), m.groupValues[3].trim())
                    }
                }
                else -> {
                    if (quote.isNotEmpty() || bullets.isNotEmpty()) flush()
                    paragraph += line
                }
            }
        }
        flush()
    }
}
