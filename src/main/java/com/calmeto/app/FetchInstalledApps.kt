/*
 * Exposes the view model's installed-app query as an internal extension.
 */
package com.calmeto.app

import com.calmeto.app.data.InstalledApp

internal fun MainViewModel.fetchInstalledApps(): List<InstalledApp> = queryInstalledApps()
