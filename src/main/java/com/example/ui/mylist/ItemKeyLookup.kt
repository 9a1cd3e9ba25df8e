/*
 * Adapts a per-item key function into an index lookup by reading the item at that index.
 */
package com.example.ui.mylist

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
