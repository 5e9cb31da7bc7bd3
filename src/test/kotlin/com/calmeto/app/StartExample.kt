package com.calmeto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.calmeto.standin.StandInHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start on this machine (README): Robolectric is the host. It installs the host's
 * stand-ins, starts the stand-in servers, builds SatrixApplication and MainActivity, lets the main
 * looper run and writes target/start.png. Run with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        StandInHost.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: ${activity.viewModel.state.value} -> target/start.png")
        } finally {
            StandInHost.stop()
        }
    }
}
