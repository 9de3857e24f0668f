/*
 * Turns a stream of per-frame gaze features into reader state. start collects the features flow,
 * scores each frame with the estimator, and passes the score, eye opening, face presence and a
 * synthetic clock to the tracker, whose event arms, disarms or turns the page. The page, armed
 * flag, score and eye opening are exposed as StateFlows, and the manual nextPage and prevPage
 * share the same clamped page state.
 */
package com.example.gazereader.ui

import androidx.lifecycle.ViewModel
import com.example.gazereader.book.SampleBook
import com.example.gazereader.gaze.GazeEstimator
import com.example.gazereader.gaze.GazeEvent
import com.example.gazereader.gaze.GazeFeatures
import com.example.gazereader.gaze.GazeTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReaderViewModel(
    private val estimator: GazeEstimator,
    private val tracker: GazeTracker,
    private val features: StateFlow<GazeFeatures>,
) : ViewModel() {

    private val _page = MutableStateFlow(0)
    val page: StateFlow<Int> = _page

    private val _armed = MutableStateFlow(false)
    val armed: StateFlow<Boolean> = _armed

    private val _score = MutableStateFlow(0f)      // 调试用：当前注视分
    val score: StateFlow<Float> = _score
    private val _ear = MutableStateFlow(0f)        // 调试用：睁眼度
    val ear: StateFlow<Float> = _ear

    private var job: Job? = null
    private var nowMs = 0L

    fun start(scope: CoroutineScope) {
        // Only the first call launches a collector; later calls return while job is set.
        if (job != null) return
        job = scope.launch {
            features.collect { f ->
                nowMs += 33  // 近似帧间隔，用于去抖时间基准
                val s = estimator.score(f)
                _score.value = s
                _ear.value = f.eyeOpening
                when (tracker.process(s, f.eyeOpening, f.facePresent, nowMs)) {
                    GazeEvent.ARM -> _armed.value = true
                    GazeEvent.DISARM -> _armed.value = false
                    GazeEvent.PAGE_NEXT -> { nextPage(); _armed.value = false }
                    GazeEvent.NONE -> {}
                }
            }
        }
    }

    /**
     * Clamped to the last page: with 5 pages, page 4 stays at 4.
     */
    fun nextPage() { _page.value = (_page.value + 1).coerceAtMost(totalPages - 1) }
    fun prevPage() { _page.value = (_page.value - 1).coerceAtLeast(0) }
    val totalPages: Int get() = SampleBook.pages.size
}
