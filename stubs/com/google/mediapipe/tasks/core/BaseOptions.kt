// Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision is not served):
// only the members that GazeCameraController calls.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(private val modelAssetPath: String?) {
    class Builder {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }
        fun build() = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
