// Stand-in for MediaPipe's landmark container (com.google.mediapipe:tasks-vision is not served):
// a point in image coordinates normalized to 0..1, y growing downward.
package com.google.mediapipe.tasks.components.containers

/**
 * No z(), unlike MediaPipe's landmark.
 */
class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
}
