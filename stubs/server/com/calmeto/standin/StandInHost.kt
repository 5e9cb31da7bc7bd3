// The host's part of a run under Robolectric, which stands in for the device: the AndroidKeyStore
// provider, a validated internet connection, WorkManager's test driver as the job scheduler, a
// display that draws frames only as the clock advances (so endless animations do not keep the main
// looper busy for ever), the installed app's signing certificate (the one the build signs the stand-in
// update with, src/build/standin-tls.sh), and the stand-in servers. The start example and the tests
// call it.
package com.calmeto.standin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

object StandInHost {
    /** Before the application's onCreate has scheduled work: call from @BeforeClass or first in a test. */
    fun start() {
        StandInKeyStore.install()
        ShadowChoreographer.setPaused(true)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Wi-Fi is the active network: Robolectric's default one (mobile) has network id 0, which no
        // Android network has (its handle would be 0, "no network").
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        runCatching { WorkManagerTestInitHelper.initializeTestWorkManager(context) }
        // Each test is a new device and process, but library statics outlive it: FileProvider's roots
        // (the old data folder) and the view-model factory's application go.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val packages = context.packageManager
        packages.getPackageArchiveInfo(apk().path, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo
            ?.let { shadowOf(packages).getInternalMutablePackageInfo(context.packageName).signingInfo = it }
        if (StandInServer.running) StandInServer.reset() else StandInServer.start()
    }

    fun stop() = StandInServer.stop()

    /** The system's part: the next start of [service] the app asked for, to hand to it. */
    fun startedService(service: Class<*>): Intent {
        var started: Intent? = null
        waitFor("a start of ${service.simpleName}") {
            started = generateSequence {
                shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService
            }.firstOrNull { it.component?.className == service.name }
            started != null
        }
        return started!!
    }

    /** The build's stand-in APK: "update" (this app, versionCode 44) or "other" (another package). */
    fun apk(name: String = "update") = File(System.getProperty("standin.keyStore")).resolveSibling("$name.apk")

    val viewModels = ViewModelStore()

    /** A view model as an activity's ViewModelProvider makes it; finish() clears it as the activity's end does. */
    inline fun <reified T : ViewModel> viewModel(): T = ViewModelProvider(
        viewModels,
        ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext()),
    )[T::class.java]

    /**
     * After a test: clears its view models and runs what their coroutines post back to the main
     * thread, so none is left holding one of the app's process-wide locks (the telemetry and
     * connection-session flushes) when Robolectric drops the looper's queue for the next test.
     */
    fun finish() {
        viewModels.clear()
        repeat(15) { idle() }
    }

    private fun idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    /** Runs the main looper, as the device would, until [condition] holds. */
    fun waitFor(what: String, detail: () -> Any? = { "" }, condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            idle()
        }
        throw AssertionError("timed out waiting for $what ${detail()}")
    }
}
