package com.calmeto.app

/**
 * Forwards each support-text edit unchanged, as a (String) -> Unit callback.
 */
internal class SupportTextHandler(private val viewModel: MainViewModel) : (String) -> Unit {
    override operator fun invoke(text: String) = viewModel.updateSupportText(text)
}
