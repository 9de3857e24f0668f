/*
 * Builds the settings screen for gaze-driven page flipping inside other reading apps. The chosen
 * flip gesture and the dwell time live in local Compose state, and each change is also written to
 * OverlayPrefs so the two stay in step. The accessibility status comes from the system's secure
 * settings and is refreshed when the screen resumes. Starting the overlay goes through
 * GazeFlipService as a foreground service, and its persistent notification then handles start and
 * stop.
 */
package com.example.gazereader.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.example.gazereader.service.FlipGesture
import com.example.gazereader.service.GazeFlipService
import com.example.gazereader.service.OverlayPrefs

/**
 * 悬浮视线翻页设置页。
 */
@Composable
fun OverlayScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { OverlayPrefs(context) }
    // These states are read from prefs once, when the screen enters composition. Later changes
    // made outside this screen are not picked up, except the accessibility status, which is read
    // again each time the screen resumes, as on return from the system settings.
    var gesture by remember { mutableStateOf(prefs.gesture()) }
    // Slider works on Float, so the stored Long is widened here. Values written back are truncated
    // by toLong, so a drag to 845.7 is saved as 845.
    var dwell by remember { mutableStateOf(prefs.dwellMs().toFloat()) }
    var accessibilityOn by remember { mutableStateOf(isAccessibilityEnabled(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { accessibilityOn = isAccessibilityEnabled(context) }

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("悬浮视线翻页", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "开启后可在任何阅读 App（微信读书/番茄/起点…）中使用：\n" +
                "阅读几秒 → 屏幕底部出现提示 → 向上看 → 自动翻页。\n" +
                "启停通过通知栏常驻通知的按钮控制，无悬浮球。\n" +
                "使用本 App 阅读时请先通过通知栏停止，避免摄像头冲突。",
            modifier = Modifier.padding(top = 8.dp), color = Color(0xFF666666),
            fontSize = 13.sp, lineHeight = 20.sp
        )

        Text("翻页手势（需与阅读 App 的翻页方式一致）", modifier = Modifier.padding(top = 20.dp), fontSize = 14.sp)
        Row(Modifier.padding(top = 8.dp)) {
            // Each chip updates both the local state, which moves the selected highlight, and
            // prefs. Tapping the chip that is already selected just writes the same value again.
            gestureChip(gesture, FlipGesture.SWIPE_LEFT, "左滑翻页") { gesture = it; prefs.setGesture(it) }
            gestureChip(gesture, FlipGesture.SWIPE_RIGHT, "右滑翻页") { gesture = it; prefs.setGesture(it) }
            gestureChip(gesture, FlipGesture.TAP, "点击翻页") { gesture = it; prefs.setGesture(it) }
        }
        Row(Modifier.padding(top = 8.dp)) {
            gestureChip(gesture, FlipGesture.SWIPE_UP, "上滑滚动") { gesture = it; prefs.setGesture(it) }
            gestureChip(gesture, FlipGesture.SWIPE_DOWN, "下滑滚动") { gesture = it; prefs.setGesture(it) }
        }
        Text(
            "提示：点击翻页需阅读 App 开启“点按翻页”模式（如 Legado 设置→翻页方式）。",
            modifier = Modifier.padding(top = 8.dp), color = Color(0xFF999999), fontSize = 12.sp
        )
        Text(
            "提示条在视线读到页面底部时自动出现（非定时）。",
            modifier = Modifier.padding(top = 8.dp), color = Color(0xFF999999), fontSize = 12.sp
        )

        // toInt truncates the same way the saved value does, so the label matches what prefs
        // holds.
        Text("触发驻留：${dwell.toInt()} ms", modifier = Modifier.padding(top = 20.dp), fontSize = 14.sp)
        // Prefs are written on every onValueChange during a drag, not only when it is released.
        // The range limits the user's choice to 300–2000 ms.
        Slider(value = dwell, onValueChange = { dwell = it; prefs.setDwellMs(it.toLong()) }, valueRange = 300f..2000f)

        Text(
            "无障碍服务：${if (accessibilityOn) "已开启 ✅" else "未开启 ❌（必须开启才能注入翻页手势）"}",
            modifier = Modifier.padding(top = 20.dp),
            color = if (accessibilityOn) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 14.sp
        )
        // startActivity returns right away. A change made in system settings therefore reaches
        // accessibilityOn through the ON_RESUME effect when the user comes back.
        Button(onClick = {
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            accessibilityOn = isAccessibilityEnabled(context)
        }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("打开无障碍设置") }

        // 启停统一走常驻通知
        Button(onClick = { context.startForegroundService(Intent(context, GazeFlipService::class.java)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("打开通知栏（常驻通知 / 手动触发）") }
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("返回") }
    }
}

/**
 * As a RowScope extension, this chip can only be placed inside a Row. It is shown as selected when
 * current equals its own value, and a click hands that value to onSelect.
 */
@Composable
private fun RowScope.gestureChip(current: FlipGesture, value: FlipGesture, label: String, onSelect: (FlipGesture) -> Unit) {
    FilterChip(
        selected = current == value,
        onClick = { onSelect(value) },
        label = { Text(label, fontSize = 13.sp) },
        modifier = Modifier.padding(end = 8.dp)
    )
}

/**
 * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of component names and is null when
 * none are set, which gives false. For example,
 * "a.b/a.b.X:com.example.gazereader/com.example.gazereader.service.GazeFlipService" splits into
 * two entries, and the second one matches.
 */
private fun isAccessibilityEnabled(context: Context): Boolean {
    val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    // Target takes the form package/fully-qualified class name. Entries are compared without
    // regard to case.
    val target = "${context.packageName}/${GazeFlipService::class.java.name}"
    return enabled.split(':').any { it.equals(target, ignoreCase = true) }
}
