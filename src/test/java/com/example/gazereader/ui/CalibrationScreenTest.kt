/*
 * Tests the calibration screen, hosted in a bare ComponentActivity. Frames come through a
 * MutableStateFlow the test writes to. The tests check the prompts, the values saved to
 * CalibrationStore and the finish callback. Calibration takes a bottom dwell and then a top dwell
 * of two seconds each. Only frames with a face count toward either.
 */
package com.example.gazereader.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.gazereader.AppHarness.app
import com.example.gazereader.AppHarness.idle
import com.example.gazereader.AppHarness.texts
import com.example.gazereader.gaze.CalibrationStore
import com.example.gazereader.gaze.GazeEvent
import com.example.gazereader.gaze.GazeFeatures
import com.example.gazereader.gaze.GazeTracker
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalibrationScreenTest {
    private val store = CalibrationStore(app)
    private val features = MutableStateFlow(GazeFeatures(false))
    private var done = false

    /**
     * The callback sets done, so the tests can tell whether the screen reported finishing.
     */
    init {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { CalibrationScreen(features, store) { done = true } }
        idle()
    }

    /** Frames every 100 ms for [ms], each a little different, as a camera gives them. */
    private fun look(iris: Float, ear: Float, ms: Int, face: Boolean = true) = repeat(ms / 100) {
        features.value = GazeFeatures(face, iris + it * 1e-4f, iris, ear)
        idle(100)
    }

    @Test fun bottomThenTopDotsSaveTheRangeAndFinish() {
        assertTrue("请注视屏幕底部的圆点（两秒）" in texts())
        look(0.20f, 0.15f, 2100)
        assertTrue("请注视屏幕顶部的圆点（两秒）" in texts())
        assertFalse(done)
        look(-0.10f, 0.30f, 2100)
        assertTrue(done && store.isDone())
        assertEquals(1f, store.sign())
        // The top value is taken from the top frames; the small per-frame drift stays inside the
        // 1e-3 tolerance.
        assertEquals(-0.10f, store.topMedian(), 1e-3f)
        assertEquals(0.0f, store.thresholdTop(), 1e-3f)          // a third of the way down to 0.20
        assertEquals(0.20f, store.bottomArmThreshold(), 1e-3f)   // a third of the way up from 0.15 to 0.30
        assertEquals(0.30f, store.earTop(), 1e-3f)
        assertEquals(0.15f, store.earBottom(), 1e-3f)
    }

    @Test fun flippedCameraSavesSignMinusOneAndTrackerStillArmsAtBottomAndTurnsAtTop() {
        // Iris values reversed from the first test: bottom -0.20 below top 0.10, so the saved sign
        // becomes -1.
        look(-0.20f, 0.15f, 2100)
        look(0.10f, 0.30f, 2100)
        assertEquals(-1f, store.sign())
        // Thresholds are compared against sign-corrected scores. After multiplying by -1, bottom
        // is 0.20 and top is -0.10, as in the first test. Top is still 0.0.
        val tracker = GazeTracker(store.thresholdTop(), store.bottomArmThreshold(), 300, 300)
        // The first 1500 ms look at the bottom with eye opening 0.15, under the 0.20 arm
        // threshold, so ARM follows the 300 ms dwell. Then the top, at -0.10, is under 0.0, which
        // gives PAGE_NEXT.
        val events = (0L..3000L step 33).map { t ->
            val (iris, ear) = if (t < 1500) -0.20f to 0.15f else 0.10f to 0.30f
            tracker.process(store.sign() * iris, ear, true, t)
        }.filter { it != GazeEvent.NONE }
        assertEquals(listOf(GazeEvent.ARM, GazeEvent.PAGE_NEXT), events)
    }

    @Test fun framesWithoutFaceDoNotCount() {
        // Five seconds without a face do not complete the bottom dot.
        look(0.20f, 0.15f, 5000, face = false)
        assertTrue("请注视屏幕底部的圆点（两秒）" in texts())
        look(0.20f, 0.15f, 2100)
        // The bottom dot is done, but 500 ms of faceless top frames do not finish calibration.
        look(-0.10f, 0.30f, 500, face = false)
        assertFalse(done || store.isDone())
    }
}
