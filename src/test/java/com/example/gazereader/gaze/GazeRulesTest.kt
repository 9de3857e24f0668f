/*
 * Unit tests of the gaze logic that needs no Android: GazeTracker's event state machine,
 * GazeEstimator's scoring, MediaPipeAdapter's landmark-to-feature step and ReaderViewModel's page
 * bounds. The tracker tests call process through feed, which passes explicit timestamps, so dwell
 * and cooldown timing is exact and needs no clock. A tracker keeps its state between feed calls,
 * so each later assertion on the same instance depends on the earlier ones running first.
 */
package com.example.gazereader.gaze

import com.example.gazereader.ui.ReaderViewModel
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GazeRulesTest {
    /** Feeds one sample every 33 ms from [from] for [ms]; returns the events that were not NONE. */
    private fun GazeTracker.feed(score: Float, ear: Float, from: Long, ms: Long, face: Boolean = true) =
        (from until from + ms step 33).map { process(score, ear, face, it) }.filter { it != GazeEvent.NONE }

    @Test fun trackerArmsAfterBottomDwellOnlyAndTurnsAfterTopDwell() {
        val t = GazeTracker(topThreshold = -0.1f, bottomThreshold = 0.2f, topDwellMs = 300, bottomDwellMs = 300)
        assertEquals(emptyList<GazeEvent>(), t.feed(0f, 0.3f, 0, 1000))   // eyes open: reading, never arms
        assertEquals(emptyList<GazeEvent>(), t.feed(0f, 0.1f, 0, 250))     // earEma not yet down to 0.2
        // A fresh tracker, so the open-eye and partial samples already fed to t do not carry into
        // its smoothing or dwell.
        val t2 = GazeTracker(topThreshold = -0.1f, bottomThreshold = 0.2f, topDwellMs = 300, bottomDwellMs = 300)
        // 400 ms of low eye opening passes the 300 ms bottom dwell and yields exactly one ARM, not
        // one per sample.
        assertEquals(listOf(GazeEvent.ARM), t2.feed(0f, 0.1f, 0, 400))
        assertEquals(emptyList<GazeEvent>(), t2.feed(0f, 0.3f, 400, 1000)) // armed, not looking up: no turn
        // A score of -0.5 is below the top threshold of -0.1, and 500 ms of it passes the 300 ms
        // top dwell.
        assertEquals(listOf(GazeEvent.PAGE_NEXT), t2.feed(-0.5f, 0.3f, 1400, 500))
        assertFalse(t2.armed)
    }

    @Test fun trackerCooldownHoldsOffArmingAndFaceLossDisarms() {
        val t = GazeTracker(topThreshold = -0.1f, bottomThreshold = 0.2f, topDwellMs = 100, bottomDwellMs = 100, cooldownMs = 1500)
        t.feed(0f, 0.1f, 0, 200)
        // Only the first event is checked; eye opening stays low after the turn, and the rest is
        // not asserted here.
        assertEquals(listOf(GazeEvent.PAGE_NEXT), t.feed(-0.5f, 0.1f, 200, 200).take(1))
        // These samples run 400..1599 ms. They all fall inside 1500 ms of the turn, which happened
        // between 200 and 400 ms.
        assertEquals(emptyList<GazeEvent>(), t.feed(0f, 0.1f, 400, 1200))  // within the cooldown
        assertEquals(listOf(GazeEvent.ARM), t.feed(0f, 0.1f, 1700, 300))
        assertEquals(listOf(GazeEvent.DISARM), t.feed(0f, 0.1f, 2000, 100, face = false))
        assertEquals(listOf(GazeEvent.ARM), t.feed(0f, 0.1f, 2100, 300))   // reseeded from fresh samples
    }

    @Test fun estimatorAveragesIrisesFallsBackToPitchAppliesSignAndClamps() {
        val e = GazeEstimator()
        // Both irises present are averaged: (0.1 + 0.3) / 2 = 0.2.
        assertEquals(0.2f, e.score(GazeFeatures(true, 0.1f, 0.3f)), 1e-6f)
        assertEquals(0.1f, e.score(GazeFeatures(true, null, 0.1f)), 1e-6f)
        // With no iris offsets the head pitch is used, and 10 gives 0.2.
        assertEquals(0.2f, e.score(GazeFeatures(true, headPitch = 10f)), 1e-6f)
        // With no face the score is exactly 0, whatever the offsets say.
        assertEquals(0f, e.score(GazeFeatures(false, 0.5f, 0.5f)), 0f)
        assertEquals(-0.2f, GazeEstimator(-1f).score(GazeFeatures(true, 0.2f, 0.2f)), 1e-6f)
        assertEquals(1f, e.score(GazeFeatures(true, 3f, 3f)), 0f)
        assertEquals(-1f, e.score(GazeFeatures(true, -3f, -3f)), 0f)
    }

    @Test fun adapterNormalizesIrisOffsetByEyeWidthAndDropsDegenerateEye() {
        // 478 landmarks, all at the centre, so only the points set below carry signal.
        val lms = MutableList(478) { NormalizedLandmark(0.5f, 0.5f) }
        // Left eye corners 0.10 apart, midpoint (0.35, 0.50).
        lms[33] = NormalizedLandmark(0.30f, 0.50f); lms[133] = NormalizedLandmark(0.40f, 0.50f)
        // Iris 0.02 below the corner midpoint: 0.02 / 0.10 eye width = 0.2, down positive.
        for (i in 468..472) lms[i] = NormalizedLandmark(0.35f, 0.52f)
        // Lids 0.03 apart over 0.10 width gives the left opening of 0.3.
        lms[159] = NormalizedLandmark(0.35f, 0.48f); lms[145] = NormalizedLandmark(0.35f, 0.51f)
        // The right eye's corners coincide: degenerate.
        val f = MediaPipeAdapter.toFeatures(lms)
        assertTrue(f.facePresent)
        assertEquals(0.2f, f.leftIrisOffset!!, 1e-4f)
        assertNull(f.rightIrisOffset)
        assertEquals(0.15f, f.eyeOpening, 1e-4f)   // left 0.3, right 0: averaged
        assertFalse(MediaPipeAdapter.toFeatures(emptyList()).facePresent)
    }

    @Test fun pagesStayWithinTheBook() {
        // The features flow is never collected here; only the page bounds are tested. Twenty
        // nextPage calls stop at index 11, the last of 12 pages.
        val vm = ReaderViewModel(GazeEstimator(), GazeTracker(), MutableStateFlow(GazeFeatures(false)))
        vm.prevPage()
        assertEquals(0, vm.page.value)
        repeat(20) { vm.nextPage() }
        assertEquals(11, vm.page.value)
    }
}
