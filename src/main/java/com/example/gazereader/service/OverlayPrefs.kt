package com.example.gazereader.service

import android.content.Context

/** 悬浮翻页设置（持久化）：翻页手势与触发驻留时长。 */
class OverlayPrefs(context: Context) {
    private val sp = context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
    fun gesture(): FlipGesture = FlipGesture.valueOf(sp.getString(KEY_GESTURE, null) ?: FlipGesture.SWIPE_LEFT.name)
    fun setGesture(g: FlipGesture) = sp.edit().putString(KEY_GESTURE, g.name).apply()
    fun dwellMs(): Long = sp.getLong(KEY_DWELL, 300L)   // 与阅读器设置的默认值一致
    fun setDwellMs(v: Long) = sp.edit().putLong(KEY_DWELL, v).apply()
    private companion object { const val KEY_GESTURE = "gesture"; const val KEY_DWELL = "dwellMs" }
}
