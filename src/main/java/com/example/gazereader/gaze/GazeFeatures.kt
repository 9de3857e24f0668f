/*
 * Measurements for one frame; a null iris offset or pitch means that value is unavailable.
 */
package com.example.gazereader.gaze

data class GazeFeatures(
    val facePresent: Boolean,
    val leftIrisOffset: Float? = null,
    val rightIrisOffset: Float? = null,
    val eyeOpening: Float = 0f,
    val headPitch: Float? = null
)
