/*
 * Process-wide share state: module code writes through mutable, while observers read the read-only
 * state flow.
 */
package com.calmeto.app.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RootlessShareStatus {
  internal val mutable = MutableStateFlow(RootlessShareState())

  val state: StateFlow<RootlessShareState> = mutable.asStateFlow()
}
