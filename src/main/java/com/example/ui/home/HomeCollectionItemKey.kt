/*
 * Builds a grid item key from an index and the item stored there.
 */
package com.example.ui.home

internal class HomeCollectionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
