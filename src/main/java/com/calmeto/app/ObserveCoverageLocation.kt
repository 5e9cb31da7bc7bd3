package com.calmeto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive

/**
 * While a user is signed in, records the coverage location right away and then every
 * 120 seconds while the given scope is active.
 * `collectLatest` restarts the loop whenever the user id changes and stops it on logout.
 */
internal suspend fun MainActivity.observeCoverageLocation(scope: CoroutineScope) {
    viewModel.state.map { it.user?.id }.distinctUntilChanged().collectLatest { userId ->
        if (userId == null) return@collectLatest
        while (scope.isActive) {
            try {
                viewModel.recordCoverageLocation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // a failed attempt is simply retried on the next tick
            }
            // 120_000 ms is 2 minutes. The delay is also where cancellation takes effect.
            delay(120_000)
        }
    }
}
