package com.calmeto.app

// Default content type for support list entries: always null.
object SupportItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all entries share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
