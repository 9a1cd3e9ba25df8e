/*
 * A key function that returns null for every item, whatever its value.
 */
package com.example.ui.player

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
