/*
 * Converts one face's normalized landmark list into GazeFeatures: a vertical iris offset per eye
 * and an average eye opening. Each is divided by that eye's corner-to-corner width, so neither
 * depends on how large the face appears in the frame. An empty list gives facePresent false. A
 * non-empty list must hold every index used here, up to 477, or indexing throws. headPitch is
 * always left null.
 */
package com.example.gazereader.gaze

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.hypot

object MediaPipeAdapter {

    private const val LEFT_EYE_OUTER = 33
    private const val LEFT_EYE_INNER = 133
    private const val RIGHT_EYE_OUTER = 263
    private const val RIGHT_EYE_INNER = 362

    /**
     * Inclusive ranges of five points each; their y values are averaged to place the iris centre.
     */
    private val LEFT_IRIS = 468..472
    private val RIGHT_IRIS = 473..477

    private const val LEFT_UPPER_LID = 159
    private const val LEFT_LOWER_LID = 145
    private const val RIGHT_UPPER_LID = 386
    private const val RIGHT_LOWER_LID = 374

    fun toFeatures(landmarks: List<NormalizedLandmark>): GazeFeatures {
        if (landmarks.isEmpty()) return GazeFeatures(facePresent = false)

        val leftIris = eyeIrisOffset(
            landmarks[LEFT_EYE_OUTER],
            landmarks[LEFT_EYE_INNER],
            LEFT_IRIS,
            landmarks
        )
        val rightIris = eyeIrisOffset(
            landmarks[RIGHT_EYE_OUTER],
            landmarks[RIGHT_EYE_INNER],
            RIGHT_IRIS,
            landmarks
        )
        val eyeOpening = eyeOpening(landmarks)

        return GazeFeatures(
            facePresent = true,
            leftIrisOffset = leftIris,
            rightIrisOffset = rightIris,
            eyeOpening = eyeOpening,
            headPitch = null
        )
    }

    // returns iris y relative to the eye's vertical center, normalized by eye width
    private fun eyeIrisOffset(
        outer: NormalizedLandmark,
        inner: NormalizedLandmark,
        irisIdx: IntRange,
        lms: List<NormalizedLandmark>
    ): Float? {
        val eyeCenterY = (outer.y() + inner.y()) / 2f
        val eyeWidth = hypot(inner.x() - outer.x(), inner.y() - outer.y())
        // A near-zero width gives null for that eye, and GazeEstimator then averages only the
        // other eye.
        if (eyeWidth < 1e-4f) return null
        val irisY = irisIdx.map { lms[it].y() }.average().toFloat()
        // Example: eye centre y 0.40, iris y 0.41 and width 0.05 give 0.2. Normalized y grows
        // downward, so a positive value means the iris sits below the eye's centre line.
        return (irisY - eyeCenterY) / eyeWidth
    }

    private fun eyeOpening(lms: List<NormalizedLandmark>): Float {
        val left = lidDistance(lms[LEFT_UPPER_LID], lms[LEFT_LOWER_LID], lms[LEFT_EYE_OUTER], lms[LEFT_EYE_INNER])
        val right = lidDistance(lms[RIGHT_UPPER_LID], lms[RIGHT_LOWER_LID], lms[RIGHT_EYE_OUTER], lms[RIGHT_EYE_INNER])
        return (left + right) / 2f
    }

    private fun lidDistance(
        upper: NormalizedLandmark,
        lower: NormalizedLandmark,
        outer: NormalizedLandmark,
        inner: NormalizedLandmark
    ): Float {
        val gap = hypot(lower.x() - upper.x(), lower.y() - upper.y())
        val width = hypot(inner.x() - outer.x(), inner.y() - outer.y())
        // A degenerate width gives 0, which the tracker treats as a fully closed eye.
        return if (width < 1e-4f) 0f else gap / width
    }
}
