/*
 * Content-type function that returns null for every item given.
 */
package com.example.ui.notifications

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
