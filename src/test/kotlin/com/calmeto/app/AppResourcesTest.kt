/*
 * Checks that three generated resource IDs keep fixed values and still resolve through the
 * Robolectric application context: the app name string, the launcher background colour and the
 * update_paths XML.
 */
package com.calmeto.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppResourcesTest {
    @Test
    fun resourcesResolveUnderTheirFirstCommitIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(0x7f0a0001, R.string.app_name)
        assertEquals("Calmeto", context.getString(0x7f0a0001))
        assertEquals(0x7f030004, R.color.launcher_background)
        assertEquals(0xFF128C7E.toInt(), context.getColor(0x7f030004))
        assertEquals(0x7f0d0003, R.xml.update_paths)
        // Opening and closing the parser shows that the XML resource can be read.
        context.resources.getXml(R.xml.update_paths).close()
    }
}
