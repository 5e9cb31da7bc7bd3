/*
 * Builds an intent that opens an update page in a browser other than this app. The URL is either
 * the fixed help URL or whatever validatedExternalUpdateUrl returns. Browsable https handlers are
 * listed, and the system default is used when it is among them; otherwise a lone browser is
 * targeted, finding none leaves the intent unpinned, and several produce a chooser.
 */
package com.calmeto.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

@Suppress("QueryPermissionsNeeded")
internal fun updateBrowserIntent(context: Context, rawUrl: String): Intent {
    val url = rawUrl.takeIf { it == UPDATE_HELP_URL } ?: validatedExternalUpdateUrl(rawUrl)
    val allHttpsActivities = context.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE),
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    val browserPackages = allHttpsActivities
        .map { it.activityInfo.packageName }
        .distinct()
        .filterNot { it == context.packageName }
    val preferredPackage = context.packageManager.resolveActivity(
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE),
        PackageManager.MATCH_DEFAULT_ONLY,
    )?.activityInfo?.packageName

    val updateIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    // With browsers A and B and default B, B is targeted; with no usable default and only A, A is
    // targeted.
    val packageName = preferredPackage?.takeIf(browserPackages::contains)
        ?: browserPackages.singleOrNull()
    if (packageName != null) {
        return updateIntent.setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    if (browserPackages.isEmpty()) {
        return updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // Several browsers and no default among them: offer a chooser limited to those browsers.
    val browserIntents = browserPackages.map { Intent(updateIntent).setPackage(it) }
    return Intent.createChooser(browserIntents.first(), "Открыть в браузере")
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, browserIntents.drop(1).toTypedArray())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

internal const val UPDATE_HELP_URL = "https://app-updates.example/update/android"
