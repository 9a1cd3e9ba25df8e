/*
 * Shared singleton key function that maps any item to null.
 */
package com.example.ui.components

/**
 * ContinueWatchingDefaultKey — default lambda of the lazy list items
 * call; returns null for every item.
 */
object ContinueWatchingDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
