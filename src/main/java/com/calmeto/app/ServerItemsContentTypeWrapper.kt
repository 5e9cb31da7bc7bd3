/*
 * Turns a content-type function for items into a lookup by index over a fixed list.
 */
package com.calmeto.app

class ServerItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
