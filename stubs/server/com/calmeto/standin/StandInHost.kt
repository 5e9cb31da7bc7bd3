// The host's part of a run under Robolectric, which stands in for the device: the AndroidKeyStore
// provider, a validated internet connection, WorkManager's test driver as the job scheduler, a
// display that draws frames only as the clock advances (so endless animations do not keep the main
// looper busy for ever), and the stand-in servers. The start example and the tests call it.
package com.calmeto.standin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

object StandInHost {
    /** Before the application's onCreate has scheduled work: call from @BeforeClass or first in a test. */
    fun start() {
        StandInKeyStore.install()
        ShadowChoreographer.setPaused(true)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        runCatching { WorkManagerTestInitHelper.initializeTestWorkManager(context) }
        if (StandInServer.running) StandInServer.reset() else StandInServer.start()
    }

    fun stop() = StandInServer.stop()
}
