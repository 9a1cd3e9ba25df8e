/*
 * Maps a grid index to a content type; every index yields null.
 */
package com.example.ui.home

internal class HomeCollectionItemContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return items[index]?.let { null }
    }
}
