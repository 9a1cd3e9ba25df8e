/*
 * Content-type function that returns null for every item, whatever its type.
 */
package com.example.ui.details

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
