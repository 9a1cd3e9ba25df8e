/*
 * Turns a review body written in a small markup language into Compose UI, shown either as a short
 * collapsed preview or as the full expanded layout. The raw text is parsed once for each distinct
 * body into three cached results: a block list, a list of every image URL, and a plain preview
 * string. Collapsed mode shows the preview text cut to four lines, plus up to four thumbnails and
 * a count of the rest. Expanded mode walks the block list in order and draws each block kind with
 * its own styling. Both modes share one piece of state, the zoomed image URL, which any image tap
 * sets and which the dialog at the end reads and clears.
 */
package com.example.ui.details

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.ui.theme.accentYellow
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Renders parsed review markup: a collapsed preview with a thumbnail strip,
 * or the full block list when expanded. Tapping an image opens it in a dialog.
 */
@Composable
fun ReviewRichContent(
    rawBody: String,
    isExpanded: Boolean,
    themeAccent: Color,
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because the paragraph click handler runs
    // outside composition, where LocalContext.current cannot be read.
    val context = androidx.compose.ui.platform.LocalContext.current

    // Keyed on rawBody, so parsing runs again only when the body text changes; a change of
    // isExpanded or themeAccent reuses the cached blocks.
    val blocks = remember(rawBody) { ReviewRichParser.parseBlocks(rawBody) }
    // Used only by the collapsed strip, but computed in both modes, so the list is ready when the
    // view collapses.
    val allImages = remember(rawBody) { ReviewRichParser.extractAllImageUrls(rawBody) }
    // This cached preview string feeds the collapsed text, which is why it is keyed the same way
    // as the other two results.
    val cleanPreview = remember(rawBody) { ReviewRichParser.extractCleanPreviewText(rawBody) }
    // Null means the zoom dialog is closed. This remember has no keys, so an open dialog stays
    // open across recompositions and across a change of rawBody.
    val zoomedImageUrl = remember { mutableStateOf<String?>(null) }

    // isExpanded only selects which branch composes; leaving a branch drops the remembered state
    // inside it, including every spoiler's revealed flag.
    if (!isExpanded) {
        // COLLAPSED PREVIEW DESIGN
        Column(modifier = modifier.fillMaxWidth()) {
            // The accent color is written into the styled spans, so a new themeAccent must rebuild
            // the annotated string even when the text is unchanged.
            val annotatedCollapsed = remember(cleanPreview, themeAccent) {
                ReviewRichParser.buildRichAnnotatedString(cleanPreview, themeAccent, textPrimary)
            }
            // Long previews are cut at four lines and end with an ellipsis, whatever markup the
            // preview still carries.
            Text(
                text = annotatedCollapsed,
                color = textPrimary.copy(alpha = 0.9f),
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )

            // LAZY ROW THUMBNAIL STRIP
            if (allImages.isNotEmpty()) {
                // The gap is added only when there are images, so a text-only preview has no
                // trailing space.
                Spacer(modifier = Modifier.height(8.dp))

                // take(4) returns the whole list when it has fewer than four entries. For example,
                // six images give four thumbnails and a "+2 more" chip.
                val visibleThumbnails = allImages.take(4)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // No item key is given, so items are tracked by position and duplicate URLs
                    // cause no clash. Tapping a thumbnail opens the zoom dialog for that URL.
                    items(visibleThumbnails) { imgUrl ->
                        Box(
                            modifier = Modifier
                                .size(width = 134.dp, height = 86.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .border(0.5.dp, darkBorder, RoundedCornerShape(10.dp))
                                .clickable { zoomedImageUrl.value = imgUrl }
                        ) {
                            // Crop fills the fixed 134 by 86 dp box, trimming the edges of images
                            // whose aspect ratio differs.
                            AsyncImage(
                                model = imgUrl,
                                contentDescription = "Review Thumbnail",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }

                    // The chip counts only the hidden images. For example, seven images show four
                    // thumbnails and "+3 more". The chip has no click handler.
                    if (allImages.size > 4) {
                        item {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(themeAccent.copy(alpha = 0.14f))
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Image,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = themeAccent
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = "+${allImages.size - 4} more",
                                    color = themeAccent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        // EXPANDED MODE: FULL TOKEN TREE RENDER
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Blocks render in the order the parser returns them, with 10 dp between consecutive
            // blocks.
            blocks.forEach { block ->
                when (block) {
                    is ReviewBlock.Heading -> {
                        // Level 1 is the largest. Any level outside 1 to 3, including 0 or values
                        // above 3, falls back to 13.5 sp.
                        val fontSz = when (block.level) {
                            1 -> 17.sp
                            2 -> 15.5.sp
                            3 -> 14.sp
                            else -> 13.5.sp
                        }
                        // A remember inside the loop is tied to its position in the composition.
                        // The keys make it rebuild when that position later holds different text.
                        val annotatedHeading = remember(block.text, themeAccent) {
                            ReviewRichParser.buildRichAnnotatedString(block.text, themeAccent, textPrimary)
                        }
                        Text(
                            text = annotatedHeading,
                            color = textPrimary,
                            fontSize = fontSz,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = if (block.centered) TextAlign.Center else TextAlign.Start,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                        )
                    }

                    is ReviewBlock.Paragraph -> {
                        // The base color is passed to the builder as well as to the style, so
                        // unstyled runs and the Text default use the same slightly faded color.
                        val annotatedPara = remember(block.text, themeAccent) {
                            ReviewRichParser.buildRichAnnotatedString(block.text, themeAccent, textPrimary.copy(alpha = 0.92f))
                        }

                        // Tapping a "URL" annotation opens the link
                        androidx.compose.foundation.text.ClickableText(
                            text = annotatedPara,
                            modifier = Modifier.fillMaxWidth(),
                            style = androidx.compose.ui.text.TextStyle(
                                color = textPrimary.copy(alpha = 0.92f),
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                                textAlign = if (block.centered) TextAlign.Center else TextAlign.Start
                            ),
                            onClick = { offset ->
                                annotatedPara.getStringAnnotations(tag = "URL", start = offset, end = offset)
                                    .firstOrNull()?.let { linkAnnotation ->
                                        try {
                                            // Only "URL"-tagged annotations that cover the tapped
                                            // character reach here. When ranges overlap, the first
                                            // match wins, and its item string is parsed as-is into
                                            // the ACTION_VIEW target.
                                            context.startActivity(
                                                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(linkAnnotation.item))
                                            )
                                        } catch (e: Exception) {
                                            // Links that no app can open are ignored
                                        }
                                    }
                            }
                        )
                    }

                    is ReviewBlock.Quote -> {
                        // The same slightly faded color is used here and for the Text below, so
                        // the annotated runs match the rest of the quote.
                        val annotatedQuote = remember(block.text, themeAccent) {
                            ReviewRichParser.buildRichAnnotatedString(block.text, themeAccent, textPrimary.copy(alpha = 0.88f))
                        }
                        // The row draws a tinted rounded card with an accent bar on the left and
                        // the quote text to its right.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f))
                                .padding(10.dp)
                        ) {
                            // The bar has no content of its own, so the 3 dp width and 20 dp
                            // minimum height are what make it visible.
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .heightIn(min = 20.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(themeAccent)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            // Every quote is drawn in italics. Spans from the annotated string can
                            // still add bold or color on top.
                            Text(
                                text = annotatedQuote,
                                color = textPrimary.copy(alpha = 0.88f),
                                fontSize = 12.5.sp,
                                lineHeight = 19.sp,
                                fontStyle = FontStyle.Italic
                            )
                        }
                    }

                    is ReviewBlock.BulletList -> {
                        // The 6 dp start padding indents the whole list relative to paragraphs.
                        // Items are 5 dp apart, closer than the 10 dp between blocks.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(start = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // Each item gets its own cached annotated string, keyed on its text
                            // and the accent color.
                            block.items.forEach { itemText ->
                                val annotatedItem = remember(itemText, themeAccent) {
                                    ReviewRichParser.buildRichAnnotatedString(itemText, themeAccent, textPrimary.copy(alpha = 0.92f))
                                }
                                Row(verticalAlignment = Alignment.Top) {
                                    // The bullet is a separate Text in a top-aligned Row, so
                                    // wrapped lines of the item stay aligned after the bullet
                                    // rather than flowing under it.
                                    Text(
                                        text = "•",
                                        color = themeAccent,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(end = 8.dp)
                                    )
                                    Text(
                                        text = annotatedItem,
                                        color = textPrimary.copy(alpha = 0.92f),
                                        fontSize = 13.sp,
                                        lineHeight = 19.sp
                                    )
                                }
                            }
                        }
                    }

                    is ReviewBlock.Image -> {
                        // The column centers its children, which matters when a width hint makes
                        // the image narrower than the screen.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // An optional width hint caps the image width
                            val maxWDp = block.widthHintDp
                            // run lets one modifier chain take either sizing branch and then
                            // continue with the shared clip, background, border and click steps.
                            Box(
                                modifier = Modifier
                                    .run {
                                        // For example, a widthHintDp of 200 gives at most 200 dp
                                        // of width and a height of 90 to 280 dp, centered. With no
                                        // hint, the image fills the width and is 120 to 300 dp
                                        // tall.
                                        if (maxWDp != null) {
                                            this.widthIn(max = maxWDp.dp).heightIn(min = 90.dp, max = 280.dp)
                                        } else {
                                            this.fillMaxWidth().heightIn(min = 120.dp, max = 300.dp)
                                        }
                                    }
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .border(0.5.dp, darkBorder, RoundedCornerShape(12.dp))
                                    .clickable { zoomedImageUrl.value = block.url }
                            ) {
                                // Fit keeps the whole image visible inside the height bounds. A
                                // non-blank caption doubles as the accessibility description.
                                AsyncImage(
                                    model = block.url,
                                    contentDescription = if (block.caption.isNotBlank()) block.caption else "Review Illustration",
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }

                            // Empty or whitespace-only captions are skipped, along with their
                            // spacer.
                            if (block.caption.isNotBlank()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = block.caption,
                                    color = textSecondary,
                                    fontSize = 11.sp,
                                    fontStyle = FontStyle.Italic,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    is ReviewBlock.Spoiler -> {
                        // The flag has no keys and starts hidden whenever this spoiler enters
                        // composition, so collapsing and re-expanding the review hides it again.
                        val isRevealed = remember { mutableStateOf(false) }
                        // The whole card is the click target, so tapping the revealed text also
                        // hides it again.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .border(0.5.dp, accentYellow.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                                .clickable { isRevealed.value = !isRevealed.value }
                                .padding(10.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon shows the action the next tap will take: the
                                // crossed-out eye while revealed and the open eye while hidden.
                                Icon(
                                    imageVector = if (isRevealed.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = accentYellow
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                // The block's label is placed inside both prompts, for example
                                // "Reveal ending (Tap to view)" and "Hide ending".
                                Text(
                                    text = if (isRevealed.value) "Hide ${block.label}" else "Reveal ${block.label} (Tap to view)",
                                    color = accentYellow,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // The body is composed only while revealed, so its annotated string is
                            // built on the first reveal and animates in and out.
                            AnimatedVisibility(visible = isRevealed.value) {
                                // The body text uses full textPrimary for its base runs, unlike
                                // the faded base used by paragraphs and list items.
                                val spoilerAnnotated = remember(block.text, themeAccent) {
                                    ReviewRichParser.buildRichAnnotatedString(block.text, themeAccent, textPrimary)
                                }
                                Text(
                                    text = spoilerAnnotated,
                                    color = textPrimary.copy(alpha = 0.92f),
                                    fontSize = 12.5.sp,
                                    lineHeight = 19.sp,
                                    modifier = Modifier.padding(top = 8.dp)
                                )
                            }
                        }
                    }

                    // Divider is matched by equality rather than with is, so it is a single shared
                    // value with no fields.
                    ReviewBlock.Divider -> {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            thickness = 0.8.dp,
                            color = darkBorder
                        )
                    }
                }
            }
        }
    }

    // MAXIMIZED IMAGE MODAL DIALOG
    if (zoomedImageUrl.value != null) {
        // The dialog is composed only while a URL is set. Turning off the platform default width
        // lets the dark backdrop span the whole screen.
        Dialog(
            onDismissRequest = { zoomedImageUrl.value = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // Tapping anywhere on the backdrop clears the URL, which removes the dialog on the
            // next composition, just as a back press does through onDismissRequest.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.9f))
                    .clickable { zoomedImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // The model reads the shared state directly, so it always shows the last image
                // tapped.
                AsyncImage(
                    model = zoomedImageUrl.value,
                    contentDescription = "Zoomed review image",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .clip(RoundedCornerShape(12.dp))
                )

                // Close Button Top End
                IconButton(
                    onClick = { zoomedImageUrl.value = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(20.dp)
                        .background(Color.Black.copy(alpha = 0.6f), androidx.compose.foundation.shape.CircleShape)
                ) {
                    // This is a third way to close the dialog; it clears the same state as a
                    // backdrop tap and onDismissRequest.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White
                    )
                }
            }
        }
    }
}
