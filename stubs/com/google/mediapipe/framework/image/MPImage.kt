// Stand-in for MediaPipe's image container (com.google.mediapipe:tasks-vision is not served):
// only the members that GazeCameraController calls.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** Wraps a frame for the landmarker; close() releases it. */
class MPImage internal constructor(private val bitmap: Bitmap) {
    /**
     * Empty here; MediaPipe's MPImage.close releases the image.
     */
    fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
