/*
 * Turns a key function for items into a lookup by index over a fixed list.
 */
package com.calmeto.app

class ServerItemsKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
