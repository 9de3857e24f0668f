package com.example.gazereader.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.gazereader.gaze.GazeFeatures
import com.example.gazereader.gaze.MediaPipeAdapter
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives CameraX -> MediaPipe FaceLandmarker conversion and exposes GazeFeatures
 * as a StateFlow.
 *
 * Image analysis runs on its own [analyzerExecutor] so heavy camera/MediaPipe work
 * never blocks the main looper and freezes the UI.
 */
class GazeCameraController(
    private val context: Context
) {
    private var provider: ProcessCameraProvider? = null
    private var landmarker: FaceLandmarker? = null
    private var analysis: ImageAnalysis? = null

    /**
     * Starts as "no face" so collectors have a value before the first frame arrives. Frames
     * without a detected face reset it to the same value.
     */
    private val _features = MutableStateFlow(GazeFeatures(false))
    val features: StateFlow<GazeFeatures> = _features

    // Dedicated thread for CameraX analysis + MediaPipe detection (off main thread).
    private val analyzerExecutor = Executors.newSingleThreadExecutor()

    /**
     * The landmarker is created synchronously on the caller's thread. The camera is bound later,
     * once the provider future completes on the main executor.
     */
    fun start(lifecycleOwner: LifecycleOwner) {
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
            .setRunningMode(RunningMode.VIDEO)
            .setNumFaces(1)
            .build()
        landmarker = FaceLandmarker.createFromOptions(context, options)

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            provider = providerFuture.get()
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so features
            // follow the newest frame instead of a growing backlog.
            val analysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(480, 640))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Analysis runs on analyzerExecutor, never the main thread.
            analysis.setAnalyzer(analyzerExecutor) { image ->
                val bitmap = imageProxyToBitmap(image)
                val mpImage = BitmapImageBuilder(bitmap).build()
                // The finally block always closes the ImageProxy, even if detection throws.
                // CameraX delivers no further frames until the current one is closed.
                try {
                    // The CameraX timestamp is in nanoseconds, but detectForVideo expects
                    // milliseconds. For example, 1_500_000_000 ns becomes 1500 ms.
                    val timestampMs = image.imageInfo.timestamp / 1_000_000L
                    val result: FaceLandmarkerResult? =
                        landmarker?.detectForVideo(mpImage, timestampMs)
                    val landmarks = result?.faceLandmarks()?.firstOrNull()
                    // No face found publishes GazeFeatures(false).
                    _features.value = if (landmarks != null) {
                        MediaPipeAdapter.toFeatures(landmarks)
                    } else {
                        GazeFeatures(false)
                    }
                } finally {
                    // Close the wrapped MPImage.
                    mpImage.close()
                    // Recycle the per-frame bitmap to avoid native memory churn.
                    bitmap.recycle()
                    image.close()
                }
            }
            this.analysis = analysis
            // Unbinding first keeps a repeated start from leaving earlier use cases bound.
            provider?.unbindAll()
            provider?.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                analysis
            )
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Packs the three YUV planes into an NV21 buffer, decodes it via JPEG and rotates
     * the result upright. Falls back to an empty bitmap of the frame size if decoding fails.
     */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap {
        val planes = image.planes
        val yBuffer = planes[0].buffer
        val vBuffer = planes[2].buffer
        val uBuffer = planes[1].buffer
        val ySize = yBuffer.remaining()
        val vSize = vBuffer.remaining()
        val uSize = uBuffer.remaining()
        val nv21 = ByteArray(ySize + vSize + uSize)
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 100, out)
        // If decoding fails, a blank bitmap of the frame size is returned so the analyzer still
        // has a bitmap to wrap and recycle.
        val bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
            ?: return Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        // Rotation turns the frame upright for the landmarker. A value of 90 or 270 swaps the
        // dimensions, so 640x480 becomes 480x640.
        val rotation = image.imageInfo.rotationDegrees
        if (rotation != 0) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        return bitmap
    }

    /**
     * After this call, analyzer calls on landmarker see null, so any late frame publishes
     * GazeFeatures(false). The landmarker is closed on the analyzer thread, once the frame in hand
     * is done with it, and that thread then ends.
     */
    fun stop() {
        provider?.unbindAll()
        val landmarker = landmarker
        this.landmarker = null
        analyzerExecutor.execute { landmarker?.close() }
        analyzerExecutor.shutdown()
    }
}
