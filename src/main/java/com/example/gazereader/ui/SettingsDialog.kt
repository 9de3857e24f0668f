/*
 * Shows a dialog with one slider for the dwell trigger time. The slider starts from the settings
 * store and writes every change straight back to it, and both dismissing and the close button call
 * onDismiss.
 */
package com.example.gazereader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsDialog(settings: SettingsStore, onDismiss: () -> Unit) {
    // Remembered so the slider keeps its local value across recompositions; the store is read only
    // on first composition.
    var dwell by remember { mutableStateOf(settings.dwellMs().toFloat()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("关闭") } },
        title = { Text("设置") },
        text = {
            Column {
                Text("触发驻留：${dwell.toInt()} ms（越小越跟手，越大越防误触）", fontSize = 14.sp)
                Slider(
                    value = dwell,
                    onValueChange = { dwell = it; settings.setDwellMs(it.toLong()) },
                    valueRange = 300f..2000f
                )
                Text("提示条在视线读到页面底部时自动出现（非定时）", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                Text("调整后重新进入阅读器生效", color = Color.Gray, fontSize = 11.sp)
            }
        }
    )
}
