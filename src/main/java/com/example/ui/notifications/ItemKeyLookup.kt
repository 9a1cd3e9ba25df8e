/*
 * Maps a list index to that item's key; out-of-range indexes throw.
 */
package com.example.ui.notifications

class ItemKeyLookup(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
