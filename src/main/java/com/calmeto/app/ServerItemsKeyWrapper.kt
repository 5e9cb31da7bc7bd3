package com.calmeto.app

import kotlin.jvm.internal.Lambda

class ServerItemsKeyWrapper(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
