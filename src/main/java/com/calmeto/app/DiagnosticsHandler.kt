package com.calmeto.app

/**
 * Zero-argument callback. Diagnostics run entirely in the view model's runDeviceDiagnostics.
 */
internal class DiagnosticsHandler(private val viewModel: MainViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.runDeviceDiagnostics()
    }
}
