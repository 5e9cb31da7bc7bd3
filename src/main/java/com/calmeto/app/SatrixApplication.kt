/*
 * Application startup schedules four background jobs, but only in the app's main process, so any
 * secondary process skips them. onCreate first finds the current process name, then passes it to
 * shouldInitializeMainJobs before any scheduler runs.
 */
package com.calmeto.app

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import androidx.work.Configuration
import com.calmeto.app.data.ConnectionSessionDeliveryScheduler
import com.calmeto.app.diagnostics.FullDiagnosticsScheduler
import com.calmeto.app.diagnostics.NetworkResearchScheduler
import com.calmeto.app.notifications.AdminMessageScheduler

class SatrixApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // From Android P onward, the name comes straight from Application.getProcessName.
        val processName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                // Before P, the name comes from matching this pid in the running-process list; a
                // missing list or match yields null.
                getSystemService(ActivityManager::class.java)
                    .runningAppProcesses
                    ?.firstOrNull { it.pid == Process.myPid() }
                    ?.processName
            }
        if (!shouldInitializeMainJobs(packageName, processName)) return
        FullDiagnosticsScheduler.schedule(this)
        NetworkResearchScheduler.schedule(this)
        ConnectionSessionDeliveryScheduler.schedulePeriodic(this)
        AdminMessageScheduler.schedule(this)
    }
}

/**
 * A null name counts as the main process: ("com.calmeto.app", null) gives true, while
 * "com.calmeto.app:remote" gives false.
 */
internal fun shouldInitializeMainJobs(
    packageName: String,
    processName: String?,
): Boolean = processName == null || processName == packageName
