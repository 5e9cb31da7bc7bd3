package com.calmeto.app.vpn

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.calmeto.app.PlatformApiCalls

/** The Quick Settings tile: shows the VPN state; a tap stops a running VPN or reconnects the last route. */
class SatrixVpnTileService : TileService() {
    override fun onStartListening() {
        val tile = PlatformApiCalls.getQsTile(this) ?: return
        tile.state = if (VpnStateStore.isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.subtitle = VpnStateStore.routeTitle
        tile.updateTile()
    }

    override fun onClick() {
        val settings = com.calmeto.app.data.AppSettings(this)
        val config = settings.lastVpnConfig
        when {
            VpnStateStore.isActive || VpnStateStore.isPaused -> PlatformApiCalls.startService(this, SatrixVpnService.stopIntent(this))
            // Without consent or a route the app itself must be opened first.
            config == null || android.net.VpnService.prepare(this) != null || settings.sessionToken == null ->
                packageManager.getLaunchIntentForPackage(packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                    // From Android 14 an app that targets 34 may only pass a PendingIntent here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        PlatformApiCalls.startActivityAndCollapse(this, PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
                    } else {
                        PlatformApiCalls.startActivityAndCollapse(this, it)
                    }
                }
            else -> PlatformApiCalls.startService(
                this,
                SatrixVpnService.startIntent(
                    this, config, settings.lastVpnRouteTitle, settings.lastVpnRouteId, settings.lastVpnRouteRegion,
                    settings.lastVpnRouteKind, settings.lastVpnTransportId,
                ),
            )
        }
        onStartListening()
    }
}
