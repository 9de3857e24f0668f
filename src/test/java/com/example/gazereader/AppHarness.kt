package com.example.gazereader

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Shared by the tests and StartApp: the host's front camera, MainActivity's launch, Compose's semantics. */
object AppHarness {
    val app get() = RuntimeEnvironment.getApplication()

    /** A front camera as the host's device, through Robolectric's shadow camera manager. */
    fun addFrontCamera() {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(c)
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        s.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build()
        )
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        s.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", c)
    }

    /** Opens MainActivity as the launcher does, on a device with a front camera. */
    fun launch(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        addFrontCamera()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** ProcessCameraProvider is a process-wide singleton: shut it down after each test that used it. */
    fun shutdownCamera() = ProcessCameraProvider.getInstance(app).get().shutdownAsync()

    /** A private field of the app's own code, read as the app holds it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, while CameraX works on its own threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) { if (done()) return; idle(); Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun roots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { roots((v as ViewGroup).getChildAt(it)) }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Every merged semantics node of every window, dialogs included. */
    fun nodes() = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots).flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    fun click(label: String) {
        nodes().first { label in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Moves the one slider on screen, as a drag to [value] would. */
    fun slide(value: Float) {
        nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }
}
