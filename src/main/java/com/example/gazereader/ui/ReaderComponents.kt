package com.example.gazereader.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gazereader.book.SampleBook

/** 一页正文：顶部留出顶栏、底部留出页码标签的位置。 */
@Composable
fun ReaderPageView(pageIndex: Int) {
    Text(
        SampleBook.pages[pageIndex],
        modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, top = 72.dp, bottom = 48.dp),
        color = Color(0xFF333333),
        fontSize = 18.sp,
        lineHeight = 30.sp,
    )
}

/** 顶栏：HUD 开关、设置、重新校准、悬浮模式。 */
@Composable
fun ReaderTopBar(
    showHud: Boolean,
    onToggleHud: () -> Unit,
    onOpenSettings: () -> Unit,
    onRecalibrate: () -> Unit,
    onOpenOverlay: () -> Unit,
) {
    Row {
        TextButton(onClick = onToggleHud) { Text(if (showHud) "隐藏 HUD" else "显示 HUD") }
        TextButton(onClick = onOpenSettings) { Text("设置") }
        TextButton(onClick = onRecalibrate) { Text("校准") }
        TextButton(onClick = onOpenOverlay) { Text("悬浮") }
    }
}

/** 点按翻页：屏幕上方三分之一回到上一页，其余区域翻到下一页。 */
suspend fun PointerInputScope.handleReaderGestures(vm: ReaderViewModel) =
    detectTapGestures { if (it.y < size.height / 3f) vm.prevPage() else vm.nextPage() }
