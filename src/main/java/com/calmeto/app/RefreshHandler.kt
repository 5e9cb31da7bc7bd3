package com.calmeto.app

/**
 * Zero-argument callback. The view model's refresh decides what gets reloaded.
 */
internal class RefreshHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.refresh()
    }
}
