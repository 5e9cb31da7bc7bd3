package com.calmeto.app

/**
 * Stopping needs only the view model, while starting goes through the activity.
 */
internal class VpnStopHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.stopVpn()
}
