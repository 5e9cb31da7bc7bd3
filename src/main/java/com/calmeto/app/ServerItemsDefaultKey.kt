/*
 * Fallback key function that maps every item, including null, to null.
 */
package com.calmeto.app

object ServerItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
