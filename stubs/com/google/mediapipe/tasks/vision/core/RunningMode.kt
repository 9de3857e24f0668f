// Stand-in for MediaPipe's running mode (com.google.mediapipe:tasks-vision is not served).
package com.google.mediapipe.tasks.vision.core

/**
 * Only VIDEO; MediaPipe also has IMAGE and LIVE_STREAM.
 */
enum class RunningMode { VIDEO }
