/*
 * Index-based content-type function that applies contentType to items[i], so i must fall within
 * the list's bounds.
 */
package com.example.ui.details

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
