package com.calmeto.app

import kotlin.jvm.internal.Lambda

class ServerItemsContentTypeWrapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
