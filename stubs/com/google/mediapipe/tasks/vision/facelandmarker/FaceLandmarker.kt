// Stand-in for MediaPipe's face landmarker (com.google.mediapipe:tasks-vision is not served): a
// face-landmark model would outgrow all its callers, so detectForVideo finds no face and fakes none.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) {
    private var closed = false

    /**
     * Ignores timestampMs and the running mode; MediaPipe rejects non-VIDEO mode and
     * non-increasing timestamps here.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
        check(!closed) { "FaceLandmarker is closed" }
        return FaceLandmarkerResult(emptyList())
    }

    fun close() { closed = true }

    class FaceLandmarkerOptions private constructor(
        private val baseOptions: BaseOptions?, private val runningMode: RunningMode?, private val numFaces: Int
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode: RunningMode? = null
            private var numFaces = 1
            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }
            fun setNumFaces(n: Int) = apply { numFaces = n }
            fun build() = FaceLandmarkerOptions(baseOptions, runningMode, numFaces)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        /**
         * Loads no model; MediaPipe's createFromOptions loads the model asset and fails without
         * it.
         */
        @JvmStatic fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}

/** One list of landmarks per detected face. */
class FaceLandmarkerResult(private val faceLandmarks: List<List<NormalizedLandmark>>) {
    fun faceLandmarks() = faceLandmarks
}
