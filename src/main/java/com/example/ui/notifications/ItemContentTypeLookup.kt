/*
 * Maps a list index to that item's content type; indexes outside the list throw.
 */
package com.example.ui.notifications

class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
