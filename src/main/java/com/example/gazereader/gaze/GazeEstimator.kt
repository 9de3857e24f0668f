package com.example.gazereader.gaze

class GazeEstimator(private val sign: Float = 1f) {

    private val pitchScale = 0.02f

    fun score(f: GazeFeatures): Float {
        // No face gives a neutral score of 0.
        if (!f.facePresent) return 0f
        // Average of available iris offsets, falling back to scaled head pitch
        val raw = listOfNotNull(f.leftIrisOffset, f.rightIrisOffset)
            .takeIf { it.isNotEmpty() }?.average()?.toFloat()
            ?: (f.headPitch ?: 0f) * pitchScale
        // Example: offsets 0.1 and null give 0.1. With no offsets and pitch 10, the result is 0.2.
        return (sign * raw).coerceIn(-1f, 1f)
    }
}
