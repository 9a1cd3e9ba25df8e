/*
 * Review content is a closed set of block variants, so a when over ReviewBlock needs no else
 * branch.
 */
package com.example.ui.details

sealed class ReviewBlock {
    data class Heading(val level: Int, val text: String, val centered: Boolean = false) : ReviewBlock()
    data class Paragraph(val text: String, val centered: Boolean = false) : ReviewBlock()
    data class Quote(val text: String) : ReviewBlock()
    data class BulletList(val items: List<String>) : ReviewBlock()
    data class Image(val url: String, val widthHintDp: Int? = null, val caption: String = "") : ReviewBlock()
    data class Spoiler(val text: String, val label: String = "Spoiler") : ReviewBlock()
    /**
     * Divider holds no data, so one shared instance serves every use.
     */
    object Divider : ReviewBlock()
}
