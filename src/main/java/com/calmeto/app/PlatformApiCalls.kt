package com.calmeto.app

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.SatrixVpnTileService

/** Static wrappers around platform API calls. */
object PlatformApiCalls {
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun startService(service: SatrixVpnTileService, intent: Intent): ComponentName? {
        return service.startService(intent)
    }

    fun asLocalOnlyHotspotCallback(value: Any?): WifiManager.LocalOnlyHotspotCallback? {
        // Nullable cast: null comes back as null, but any non-null value that is not a
        // LocalOnlyHotspotCallback throws ClassCastException.
        return value as WifiManager.LocalOnlyHotspotCallback?
    }

    fun getQsTile(service: SatrixVpnTileService): Tile? {
        // Can be null when the tile is not available, so callers must check before updating it.
        return service.qsTile
    }

    fun noOp() {
    }

    fun requestListeningState(context: Context, componentName: ComponentName) {
        // Asks the system to start listening for the tile named by componentName.
        TileService.requestListeningState(context, componentName)
    }

    fun stopForeground(service: SatrixVpnService, flags: Int) {
        service.stopForeground(flags)
    }

    fun startActivityAndCollapse(service: SatrixVpnTileService, pendingIntent: PendingIntent) {
        service.startActivityAndCollapse(pendingIntent)
    }

    fun startActivityAndCollapse(service: SatrixVpnTileService, intent: Intent) {
        service.startActivityAndCollapse(intent)
    }
}
