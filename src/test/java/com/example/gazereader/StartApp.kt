package com.example.gazereader

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Opens MainActivity as the launcher does, on a host whose
 * front camera Robolectric's shadow camera manager supplies, with the camera permission granted
 * (-Dcamera=refused refuses it), then writes target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val activity = AppHarness.launch(granted = System.getProperty("camera") != "refused").get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen texts: ${AppHarness.texts()}")
        AppHarness.shutdownCamera()
    }
}
