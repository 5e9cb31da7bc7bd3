package com.calmeto.app

import kotlin.jvm.internal.Lambda

/**
 * Returns null for any item, so no content type is supplied.
 */
object ServerItemsDefaultContentType : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
