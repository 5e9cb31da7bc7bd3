package com.calmeto.app.ui.minimal

/** Default content type for list items: no specific type. */
private object MinimalAppItemsContentType : (Any?) -> Nothing? {
    /**
     * Always returns null, so every item shares one untyped content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
