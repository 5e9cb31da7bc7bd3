// The host's part Robolectric lacks: the Quick Settings panel opening the activity a tile hands it as
// a PendingIntent (Robolectric shadows only the Intent form). Registered in robolectric.properties.
package com.calmeto.standin

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class StandInShadowTileService : ShadowTileService() {
    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
