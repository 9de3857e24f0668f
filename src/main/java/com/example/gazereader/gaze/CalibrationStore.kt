/*
 * Stores calibration values in a private SharedPreferences file and reads them back, each getter
 * returning a fixed default when no value has been saved.
 */
package com.example.gazereader.gaze

import android.content.Context

class CalibrationStore(context: Context) {
    private val sp = context.getSharedPreferences("calibration", Context.MODE_PRIVATE)

    /**
     * All six values and the done flag go into one edit batch; apply updates the in-memory copy at
     * once and writes to disk in the background.
     */
    fun save(thresholdTop: Float, sign: Float, topMedian: Float, bottomArmThreshold: Float, earTop: Float, earBottom: Float) =
        sp.edit()
            .putBoolean("done", true)
            .putFloat("thresholdTop", thresholdTop)
            .putFloat("sign", sign)
            .putFloat("topMedian", topMedian)
            .putFloat("bottomArm", bottomArmThreshold)
            .putFloat("earTop", earTop)
            .putFloat("earBottom", earBottom)
            .apply()

    fun isDone() = sp.getBoolean("done", false)
    fun thresholdTop() = sp.getFloat("thresholdTop", -0.03f)
    fun bottomArmThreshold() = sp.getFloat("bottomArm", 0.22f)
    fun sign() = sp.getFloat("sign", 1f)
    fun topMedian() = sp.getFloat("topMedian", 0f)
    fun earTop() = sp.getFloat("earTop", 0.30f)
    fun earBottom() = sp.getFloat("earBottom", 0.18f)
    /**
     * Removes every key, including done, so isDone() turns false and every getter falls back to
     * its default.
     */
    fun clear() = sp.edit().clear().apply()
}
