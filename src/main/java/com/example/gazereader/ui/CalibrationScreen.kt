package com.example.gazereader.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gazereader.gaze.CalibrationStore
import com.example.gazereader.gaze.GazeEstimator
import com.example.gazereader.gaze.GazeFeatures
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.takeWhile

private const val DOT_MS = 2000L

/** Thresholds sit this far from the dot's median towards the other dot's. */
private const val MARGIN = 1f / 3f

/**
 * 校准：依次注视屏幕底部、顶部的圆点各两秒，记住视线范围与眼睑开度基准，
 * 并修正坐标系方向，保存后调用 onDone。
 */
@Composable
fun CalibrationScreen(features: StateFlow<GazeFeatures>, store: CalibrationStore, onDone: () -> Unit) {
    var atTop by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val bottom = collectDot(features)
        atTop = true
        val top = collectDot(features)
        save(store, bottom, top)
        onDone()
    }
    Box(Modifier.fillMaxSize().background(Color(0xFFFAF7F0)).safeDrawingPadding()) {
        Text(
            if (atTop) "请注视屏幕顶部的圆点（两秒）" else "请注视屏幕底部的圆点（两秒）",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF333333),
            fontSize = 18.sp,
        )
        Box(
            Modifier.align(if (atTop) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(32.dp)
                .size(28.dp)
                .background(Color(0xFFE53935), CircleShape)
        )
    }
}

/** Frames with a face, for DOT_MS from the first of them; frames without a face don't count. */
private suspend fun collectDot(features: StateFlow<GazeFeatures>): List<GazeFeatures> {
    var start = 0L
    val samples = mutableListOf<GazeFeatures>()
    features.takeWhile { samples.isEmpty() || SystemClock.uptimeMillis() - start < DOT_MS }.collect {
        if (!it.facePresent) return@collect
        if (samples.isEmpty()) start = SystemClock.uptimeMillis()
        samples += it
    }
    return samples
}

/**
 * Scores are measured with sign 1; where the top dot scores greater than the bottom one, the
 * camera's axis is flipped and the sign is -1, so that looking up always lowers the score.
 */
private fun save(store: CalibrationStore, bottom: List<GazeFeatures>, top: List<GazeFeatures>) {
    val estimator = GazeEstimator()
    val bottomScore = bottom.map(estimator::score).median()
    val topScore = top.map(estimator::score).median()
    val sign = if (topScore > bottomScore) -1f else 1f
    val topMedian = sign * topScore
    val earTop = top.map { it.eyeOpening }.median()
    val earBottom = bottom.map { it.eyeOpening }.median()
    store.save(
        thresholdTop = topMedian + (sign * bottomScore - topMedian) * MARGIN,
        sign = sign,
        topMedian = topMedian,
        bottomArmThreshold = earBottom + (earTop - earBottom) * MARGIN,
        earTop = earTop,
        earBottom = earBottom,
    )
}

private fun List<Float>.median() = sorted()[size / 2]
