/*
 * Adapts an item-based key function to the index-based form that a lazy list calls.
 */
package com.example.ui.components

/**
 * Delegates the lazy list item key to the
 * caller-supplied [key] function using the
 * local list of items.
 */
class ContinueWatchingItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item by index first, so an index outside items throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
