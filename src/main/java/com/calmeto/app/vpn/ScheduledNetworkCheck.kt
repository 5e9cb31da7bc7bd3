/*
 * Returns the validateInternet result unchanged as the scheduled network check.
 */
package com.calmeto.app.vpn

internal suspend fun SatrixVpnService.scheduledNetworkCheck(): Boolean = validateInternet()
