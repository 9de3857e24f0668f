/*
 * Robolectric tests of the reader screen as the app launches it. They cover the first page and its
 * label, the HUD, the quick-start card, the tap zones, the top-bar buttons and the settings dwell
 * slider. The last test builds a ReaderViewModel directly and feeds features to it, without the
 * camera. The calibration saved at construction makes launch open the reader rather than the
 * calibration screen. Because activity is lazy, each test names it first to launch the app before
 * asserting.
 */
package com.example.gazereader.ui

import android.os.SystemClock
import android.view.MotionEvent
import com.example.gazereader.AppHarness.app
import com.example.gazereader.AppHarness.click
import com.example.gazereader.AppHarness.idle
import com.example.gazereader.AppHarness.launch
import com.example.gazereader.AppHarness.shutdownCamera
import com.example.gazereader.AppHarness.slide
import com.example.gazereader.AppHarness.texts
import com.example.gazereader.book.SampleBook
import com.example.gazereader.gaze.CalibrationStore
import com.example.gazereader.gaze.GazeEstimator
import com.example.gazereader.gaze.GazeFeatures
import com.example.gazereader.gaze.GazeTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val store = CalibrationStore(app).apply { save(0f, 1f, -0.1f, 0.2f, 0.3f, 0.15f) }

    @After fun tearDown() { shutdownCamera() }

    /**
     * Launches on first use, after the store field above has saved the calibration.
     */
    private val activity by lazy { launch().get() }

    /** A tap at [fraction] of the screen's height. */
    private fun tap(fraction: Float) {
        val view = activity.window.decorView
        val (x, y, t) = Triple(view.width / 2f, view.height * fraction, SystemClock.uptimeMillis())
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
    }

    private fun hud() = texts().any { it.startsWith("视线 ") }

    @Test fun readerShowsFirstPageLabelHudAndTipThatATapCloses() {
        // Naming it forces the lazy launch.
        activity
        assertTrue(SampleBook.pages[0] in texts())
        assertTrue("第 1 / 12 页" in texts() && hud() && "快速入门" in texts())
        tap(0.5f)
        assertFalse("快速入门" in texts())
        assertTrue("第 1 / 12 页" in texts())
    }

    @Test fun tapsBelowTheTopThirdGoOnAndInItGoBack() {
        activity
        tap(0.5f) // closes the quick-start card
        tap(0.9f)
        assertTrue(SampleBook.pages[1] in texts() && "第 2 / 12 页" in texts())
        // At 25% of the height, inside the top third, the tap goes back one page.
        tap(0.25f)
        assertTrue("第 1 / 12 页" in texts())
        // A second back tap on the first page stays on page 1.
        tap(0.25f)
        assertTrue("第 1 / 12 页" in texts())
    }

    @Test fun topBarTogglesHudRecalibratesAndOpensOverlay() {
        activity
        click("隐藏 HUD")
        assertFalse(hud())
        click("显示 HUD")
        assertTrue(hud())
        click("悬浮")
        assertTrue("悬浮视线翻页" in texts())
        click("返回")
        assertTrue("第 1 / 12 页" in texts())
        click("校准")
        // Starting a recalibration clears the saved calibration.
        assertFalse(store.isDone())
        assertTrue("请注视屏幕底部的圆点（两秒）" in texts())
    }

    @Test fun settingsDwellSliderIsSaved() {
        activity
        click("设置")
        slide(1200f)
        // The slider's value is written to SettingsStore at once.
        assertEquals(1200L, SettingsStore(app).dwellMs())
        click("关闭")
        assertFalse(texts().any { it.startsWith("触发驻留") })
    }

    @Test fun readingToTheBottomArmsAndLookingUpTurnsThePage() {
        val features = MutableStateFlow(GazeFeatures(false))
        val settings = SettingsStore(app)
        val vm = ReaderViewModel(
            GazeEstimator(store.sign()),
            GazeTracker(store.thresholdTop(), store.bottomArmThreshold(), settings.dwellMs(), settings.dwellMs()),
            features,
        )
        // With Dispatchers.Unconfined, the collector runs during each assignment to
        // features.value. State can be checked right after the loops without idling.
        vm.start(CoroutineScope(Dispatchers.Unconfined))
        // Score 0.2 is downward and eye opening 0.15 is under the saved 0.2 arm threshold, so the
        // tracker arms without turning the page.
        repeat(15) { features.value = GazeFeatures(true, 0.2f + it * 1e-4f, 0.2f, 0.15f) }
        assertTrue(vm.armed.value)
        assertEquals(0, vm.page.value)
        // A score of -0.1 with open eyes turns to page index 1 and clears armed.
        repeat(20) { features.value = GazeFeatures(true, -0.1f + it * 1e-4f, -0.1f, 0.3f) }
        assertEquals(1, vm.page.value)
        assertFalse(vm.armed.value)
    }
}
