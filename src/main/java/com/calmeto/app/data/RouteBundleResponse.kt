/*
 * Serializable route bundle reply; every field has a default, so a payload missing any key still
 * decodes.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteBundleResponse(
  val ok: Boolean = false,
  val generatedAt: String? = null,
  val user: MobileUser? = null,
  val smartRoute: SmartRoutePolicy? = null,
  val routes: List<VpnRoute> = emptyList(),
  val message: String? = null,
  val error: String? = null,
)
