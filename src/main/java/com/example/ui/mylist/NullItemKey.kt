/*
 * A key function that ignores its item and always returns null.
 */
package com.example.ui.mylist

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
