/*
 * Robolectric tests of the floating overlay: its settings screen, the GazeFlipService
 * accessibility service, the service's foreground-notification buttons, the gestures it dispatches
 * and its hint window. Tests drive the service only through its notification, replaying a button's
 * saved intent as a new start command. A calibration is saved before each test. Tracking is fed by
 * writing straight into the camera controller's private _features flow by reflection, because the
 * landmarker stub never finds a face. tearDown shuts the camera down so the next test starts
 * unbound.
 */
package com.example.gazereader.service

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.gazereader.AppHarness.addFrontCamera
import com.example.gazereader.AppHarness.app
import com.example.gazereader.AppHarness.click
import com.example.gazereader.AppHarness.field
import com.example.gazereader.AppHarness.idle
import com.example.gazereader.AppHarness.launch
import com.example.gazereader.AppHarness.shutdownCamera
import com.example.gazereader.AppHarness.slide
import com.example.gazereader.AppHarness.texts
import com.example.gazereader.AppHarness.waitFor
import com.example.gazereader.camera.GazeCameraController
import com.example.gazereader.gaze.CalibrationStore
import com.example.gazereader.gaze.GazeFeatures
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    /**
     * Saves a calibration before each test, so tracking can start without the calibration screen.
     */
    init { CalibrationStore(app).save(0f, 1f, -0.1f, 0.2f, 0.3f, 0.15f) }

    @After fun tearDown() { shutdownCamera() }

    /**
     * Start id 1 is the service's first start; presses use id 2.
     */
    private fun startService(intent: Intent = Intent(app, GazeFlipService::class.java)) =
        Robolectric.buildService(GazeFlipService::class.java, intent).create().startCommand(0, 1)

    private fun ServiceController<GazeFlipService>.buttons() =
        shadowOf(get()).lastForegroundNotification.actions.map { it.title.toString() }

    /**
     * Finds the notification action by its title and redelivers the intent saved in its
     * PendingIntent. idle then lets the main looper handle the command.
     */
    private fun ServiceController<GazeFlipService>.press(label: String) {
        val action = shadowOf(get()).lastForegroundNotification.actions.first { it.title == label }
        withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        idle()
    }

    /** Each dispatched gesture's first stroke: its start and end points and duration. */
    private fun ServiceController<GazeFlipService>.strokes() = shadowOf(get()).gesturesDispatched.map {
        val stroke = it.description().getStroke(0)
        // Path.approximate returns (fraction, x, y) triples. So p[1], p[2] is the first point and
        // the last two values are the final point.
        val p = stroke.path.approximate(0.5f)
        listOf(p[1], p[2], p[p.size - 2], p[p.size - 1]) to stroke.duration
    }

    /**
     * Looks among the views added to the WindowManager for the hint's TextView.
     */
    private fun ServiceController<GazeFlipService>.hintShown() =
        Shadow.extract<ShadowWindowManagerImpl>(get().getSystemService(WindowManager::class.java)).views
            .any { (it as? TextView)?.text == "向上看，翻下一页" }

    @Test fun overlayScreenSavesChoicesShowsAccessibilityAndStartsTheService() {
        val activity = launch()
        click("悬浮")
        click("点击翻页")
        slide(800f)
        assertEquals(FlipGesture.TAP to 800L, OverlayPrefs(app).let { it.gesture() to it.dwellMs() })
        click("打开无障碍设置")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The user turns the service on in system settings and comes back.
        val target = "${app.packageName}/${GazeFlipService::class.java.name}"
        // Marks the service as enabled, as the user would in settings. The pause and resume below
        // make the screen read that status again.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, target)
        activity.pause().resume()
        idle()
        assertTrue("无障碍服务：已开启 ✅" in texts())
        click("打开通知栏（常驻通知 / 手动触发）")
        // The service is started with the intent that the button started, so it runs as the screen
        // launched it.
        val service = startService(shadowOf(app).nextStartedService)
        assertEquals(listOf("开始追踪", "手动翻页"), service.buttons())
    }

    @Test fun manualTurnDispatchesTheChosenGesture() {
        val service = startService()
        val (w, h) = app.resources.displayMetrics.let { it.widthPixels.toFloat() to it.heightPixels.toFloat() }
        // The first press uses the default gesture and the second uses TAP. That is why the
        // strokes destructure as swipe, then tap.
        service.press("手动翻页")
        OverlayPrefs(app).setGesture(FlipGesture.TAP)
        service.press("手动翻页")
        val (swipe, tap) = service.strokes()
        // The swipe runs at mid height, from 80% to 20% of the screen width.
        assertEquals(listOf(w * 0.8f, h / 2, w * 0.2f, h / 2), swipe.first)
        // A tap starts and ends at the same point.
        assertEquals(tap.first.take(2), tap.first.drop(2))
        assertTrue(tap.second < swipe.second)
    }

    @Test fun trackingBindsCameraShowsHintWhenArmedAndTurnsOnLookingUp() {
        addFrontCamera()
        val service = startService()
        service.press("开始追踪")
        val camera = service.get().field<GazeCameraController>("camera")
        val provider = ProcessCameraProvider.getInstance(app)
        // Camera binding completes asynchronously, so the check is a lambda, polled here and
        // reused after stopping.
        val bound = { camera.field<ImageAnalysis?>("analysis")?.let { provider.get().isBound(it) } == true }
        waitFor(bound)
        assertEquals(listOf("停止追踪", "手动翻页"), service.buttons())
        val features = camera.field<MutableStateFlow<GazeFeatures>>("_features")
        fun look(iris: Float, ear: Float, frames: Int) = repeat(frames) {
            // A slight change per frame makes each value differ from the last. MutableStateFlow
            // drops a value equal to the current one, so repeats would not reach the collector.
            // idle(33) gives about 30 frames a second.
            features.value = GazeFeatures(true, iris + it * 1e-4f, iris, ear)
            idle(33)
        }
        // About 500 ms of downward gaze with low eye opening arms the tracker, which shows the
        // hint.
        look(0.2f, 0.15f, 15)
        assertTrue(service.hintShown())
        // Looking up with open eyes turns the page once, clears the hint and dispatches exactly
        // one gesture.
        look(-0.1f, 0.3f, 20)
        assertFalse(service.hintShown())
        assertEquals(1, service.strokes().size)
        service.press("停止追踪")
        assertFalse(bound())
    }
}
