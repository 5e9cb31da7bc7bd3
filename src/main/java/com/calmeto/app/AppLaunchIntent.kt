/*
 * Builds an explicit intent that starts MainActivity from any given context.
 */
package com.calmeto.app

import android.content.Context
import android.content.Intent

fun appLaunchIntent(context: Context): Intent {
    return Intent(context, MainActivity::class.java)
}
