package com.calmeto.app

// Default content type for support list entries: always null.
object SupportItemsDefaultKey : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all entries share one content type.
     */
    override operator fun invoke(item: Any?): Void? = null
}
