/*
 * Turns a per-item key function into an index-based one via items[i]; an out-of-range index
 * throws.
 */
package com.example.ui.details

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
