package com.example.gazereader.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.example.gazereader.AppHarness.addFrontCamera
import com.example.gazereader.AppHarness.app
import com.example.gazereader.AppHarness.field
import com.example.gazereader.AppHarness.shutdownCamera
import com.example.gazereader.AppHarness.waitFor
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The host has no native YUV encoder: this one decodes NV21 (BT.601) and writes it with ImageIO. */
@Implements(YuvImage::class)
class ShadowNv21Jpeg {
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, out: OutputStream): Boolean {
        val (w, h, yuv) = Triple(real.width, real.height, real.yuvData)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val c = w * h + (y / 2) * w + (x / 2) * 2
            val (l, v, u) = listOf(y * w + x, c, c + 1).map { (yuv[it].toInt() and 0xff).toFloat() }
            val rgb = listOf(l + 1.402f * (v - 128), l - 0.344f * (u - 128) - 0.714f * (v - 128), l + 1.772f * (u - 128))
            image.setRGB(x, y, rgb.fold(0) { acc, k -> acc shl 8 or k.toInt().coerceIn(0, 255) })
        }
        return ImageIO.write(image, "jpg", out)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowNv21Jpeg::class])
class GazeCameraControllerTest {
    /** A plain red YUV_420_888 frame, chroma interleaved as cameras deliver it, turned 270 degrees. */
    private fun redFrame(w: Int, h: Int, gate: CountDownLatch = CountDownLatch(0)): ImageProxy {
        val vu = ByteArray(w * h / 2) { if (it % 2 == 0) 255.toByte() else 85 }
        fun plane(buffer: ByteBuffer, pixelStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = pixelStride
            override fun getBuffer() = buffer
        }
        val planes = arrayOf(
            plane(ByteBuffer.wrap(ByteArray(w * h) { 76 }), 1),
            plane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), 2), // U
            plane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), 2), // V
        )
        val info = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 270
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = h
            override fun getWidth() = w
            override fun getPlanes() = planes.also { gate.await() }
            override fun getImageInfo() = info
            override fun getImage(): Image? = null
        }
    }

    @Test fun frameComesOutUprightInItsColour() {
        val toBitmap = GazeCameraController::class.java.getDeclaredMethod("imageProxyToBitmap", ImageProxy::class.java)
        val bitmap = toBitmap.apply { isAccessible = true }.invoke(GazeCameraController(app), redFrame(32, 16)) as Bitmap
        assertEquals(16 to 32, bitmap.width to bitmap.height)
        val pixel = bitmap.getPixel(8, 16)
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60)
    }

    @Test fun startBindsTheFrontCameraAndStopUnbinds() {
        addFrontCamera()
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val controller = GazeCameraController(app)
        assertFalse(controller.features.value.facePresent)
        controller.start(owner)
        val provider = ProcessCameraProvider.getInstance(app)
        waitFor { controller.field<ImageAnalysis?>("analysis")?.let { provider.get().isBound(it) } == true }
        val analysis = controller.field<ImageAnalysis>("analysis")
        assertEquals(CameraSelector.LENS_FACING_FRONT, analysis.camera!!.cameraInfo.lensFacing)
        // A frame is still being analyzed when the screen goes: the landmarker stays open until it is done.
        val landmarker = controller.field<FaceLandmarker>("landmarker")
        val analyzer = analysis.field<Any>("mImageAnalysisAbstractAnalyzer").let {
            it.javaClass.superclass.getDeclaredField("mSubscribedAnalyzer").apply { isAccessible = true }.get(it)
        } as ImageAnalysis.Analyzer
        val gate = CountDownLatch(1)
        controller.field<Executor>("analyzerExecutor").execute { analyzer.analyze(redFrame(32, 16, gate)) }
        controller.stop()
        assertFalse(provider.get().isBound(analysis))
        assertNull(controller.field("landmarker"))
        assertFalse(landmarker.field<Boolean>("closed"))
        gate.countDown()
        waitFor { landmarker.field<Boolean>("closed") }
        shutdownCamera()
    }
}
