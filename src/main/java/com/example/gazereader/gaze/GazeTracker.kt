/*
 * Turns a per-frame gaze score and eye opening into page-turn events through a two-stage state
 * machine. A sustained low eye opening arms the tracker, and a sustained low score while armed
 * fires PAGE_NEXT and starts a cooldown. Both inputs are smoothed with exponential moving
 * averages, the eye opening much more slowly. Losing the face clears the smoothing and dwell
 * state.
 */
package com.example.gazereader.gaze

class GazeTracker(
    val topThreshold: Float = -0.03f,   // smoothed score at or below this, while armed, turns the page
    val bottomThreshold: Float = 0.22f, // smoothed eye opening at or below this arms the tracker
    val topDwellMs: Long = 400L,
    val bottomDwellMs: Long = 400L,
    val cooldownMs: Long = 1500L,
    val emaAlpha: Float = 0.25f,
    val earAlpha: Float = 0.05f
) {
    var armed = false
        private set

    private var ema = 0f
    private var earEma = 0f
    private var initialized = false
    private var topSince = -1L
    private var bottomSince = -1L
    /**
     * reset() leaves this untouched, so a cooldown still applies after the face is lost and found
     * again.
     */
    private var cooldownUntil = 0L

    fun process(score: Float, eyeOpening: Float, facePresent: Boolean, nowMs: Long): GazeEvent {
        if (!facePresent) {
            return if (armed) {
                armed = false
                reset()
                GazeEvent.DISARM
            } else {
                reset()
                GazeEvent.NONE
            }
        }

        if (!initialized) {
            ema = score
            earEma = eyeOpening
            initialized = true
        } else {
            // Example: with alpha 0.25, a previous ema of 0 and a score of -0.2, ema becomes
            // -0.05, which is at or below the default top threshold of -0.03.
            ema = emaAlpha * score + (1 - emaAlpha) * ema
            earEma = earAlpha * eyeOpening + (1 - earAlpha) * earEma
        }

        // Smoothing keeps running during a cooldown, so the averages are current when it ends.
        if (nowMs < cooldownUntil) return GazeEvent.NONE

        if (!armed) {
            if (earEma <= bottomThreshold) {
                // The dwell clock starts on the first qualifying frame, and any frame above the
                // threshold clears it, so the dwell must be unbroken.
                if (bottomSince < 0) bottomSince = nowMs
                if (nowMs - bottomSince >= bottomDwellMs) {
                    armed = true
                    return GazeEvent.ARM
                }
            } else {
                bottomSince = -1L
            }
        } else {
            if (ema <= topThreshold) {
                if (topSince < 0) topSince = nowMs
                if (nowMs - topSince >= topDwellMs) {
                    armed = false
                    cooldownUntil = nowMs + cooldownMs
                    // The next frame re-seeds ema from the raw score, so the old low average
                    // cannot turn a second page.
                    reset()
                    return GazeEvent.PAGE_NEXT
                }
            } else {
                topSince = -1L
            }
        }
        return GazeEvent.NONE
    }

    private fun reset() {
        ema = 0f
        earEma = 0f
        initialized = false
        topSince = -1L
        bottomSince = -1L
    }
}
