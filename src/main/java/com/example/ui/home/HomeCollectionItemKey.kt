/*
 * Builds a grid item key from an index and the item stored there.
 */
package com.example.ui.home

internal class HomeCollectionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
