package com.calmeto.app

/**
 * Passes the toggle's new Boolean value straight to setAutoMobileRouteEnabled.
 */
internal class AutoMobileRouteHandler(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = viewModel.setAutoMobileRouteEnabled(enabled)
}
