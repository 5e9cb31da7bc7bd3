/*
 * Fallback content-type function that returns null for every item.
 */
package com.calmeto.app

object ServerItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
