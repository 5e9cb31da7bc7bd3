package com.calmeto.app

internal fun shouldInitializeMainJobs(
    packageName: String,
    processName: String?,
): Boolean = processName == null || processName == packageName
