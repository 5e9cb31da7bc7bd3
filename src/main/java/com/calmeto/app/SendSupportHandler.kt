package com.calmeto.app

/**
 * Zero-argument callback that delegates to sendSupport on the view model.
 */
internal class SendSupportHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.sendSupport()
    }
}
