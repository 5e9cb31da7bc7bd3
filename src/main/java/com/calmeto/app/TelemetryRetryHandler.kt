package com.calmeto.app

/**
 * This expression body compiles only because retryTelemetryDelivery returns Unit.
 */
internal class TelemetryRetryHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.retryTelemetryDelivery()
}
