/*
 * Adapts an item-based content type function to the index-based form that a lazy list calls.
 */
package com.example.ui.components

/**
 * Delegates the lazy list content type to
 * the caller-supplied [contentType] function
 * using the local list of items.
 */
class ContinueWatchingContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
