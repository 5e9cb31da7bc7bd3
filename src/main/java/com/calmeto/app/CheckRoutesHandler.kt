package com.calmeto.app

/**
 * Zero-argument callback. The route check itself runs in the view model.
 */
internal class CheckRoutesHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.checkRoutes()
    }
}
