/*
 * Keeps the dwell duration in a private SharedPreferences file, returning 300 ms when nothing was
 * saved; apply writes asynchronously.
 */
package com.example.gazereader.ui

import android.content.Context

/** 可调设置（持久化）：触发驻留时长。 */
class SettingsStore(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun dwellMs(): Long = sp.getLong(KEY_DWELL, 300L)   // 默认 300ms 跟手档
    fun setDwellMs(v: Long) = sp.edit().putLong(KEY_DWELL, v).apply()
    private companion object { const val KEY_DWELL = "dwellMs" }
}
