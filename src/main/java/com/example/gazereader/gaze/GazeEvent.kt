/*
 * Results of GazeTracker.process for each frame: arming, disarming, a page turn, or nothing.
 */
package com.example.gazereader.gaze

enum class GazeEvent { NONE, ARM, DISARM, PAGE_NEXT }
