/*
 * Renders the full-screen reader as a vertical pager of pages, with overlays stacked over it in a
 * BoxWithConstraints. The page, armed, score and ear flows are collected as state, so each new
 * value recomposes the screen. A change of page also triggers a haptic pulse and an animated pager
 * scroll. Pointer input on the pager box goes to handleReaderGestures along with the view model.
 * The top bar toggles the gaze HUD and passes the settings, recalibration and overlay callbacks on
 * to the caller. A dismissible tip and a page counter are drawn last, so they sit above the rest.
 */
package com.example.gazereader.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three navigation callbacks are only handed to ReaderTopBar; this function never invokes them
 * itself.
 */
@Composable
fun ReaderScreen(
    vm: ReaderViewModel,
    onOpenSettings: () -> Unit,
    onRecalibrate: () -> Unit,
    onOpenOverlay: () -> Unit,
) {
    // page drives both the pager position and the 1-based counter at the bottom; here it moves the
    // pager, never the other way round.
    val page by vm.page.collectAsState()
    // armed only controls the bottom focus-mode banner, which fades in and out as the value flips.
    val armed by vm.armed.collectAsState()
    // score and ear are printed in the HUD, and score also sets the HUD's vertical position.
    val score by vm.score.collectAsState()
    val ear by vm.ear.collectAsState()
    // rememberSaveable keeps a hidden HUD or a dismissed tip in that state across configuration
    // changes such as rotation.
    var showHud by rememberSaveable { mutableStateOf(true) }
    var showTip by rememberSaveable { mutableStateOf(true) }
    val haptics = LocalHapticFeedback.current

    // The pager reads the page count through this lambda from vm.totalPages, not from a number
    // fixed at first composition.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { vm.totalPages })
    // Keyed on page, the effect runs on first composition and again on every change. A new page
    // cancels any scroll still animating toward the old one and starts over with a fresh haptic
    // pulse.
    LaunchedEffect(page) {
        // 翻页反馈，让用户知道已经切换到新页。
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        pagerState.animateScrollToPage(page)
    }

    // BoxWithConstraints supplies maxHeight, which the HUD needs to turn its gaze fraction into an
    // offset.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFAF7F0)),
    ) {
        // Keyed on Unit, the gesture handler starts once and is not restarted on recomposition; it
        // wraps the pager, so it sees the same touches.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { handleReaderGestures(vm) },
        ) {
            // Each page renders ReaderPageView with its index; swipes move the pager directly,
            // while vm.page moves it only through the effect above.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { pageIndex ->
                ReaderPageView(pageIndex)
            }
        }

        // 实时视线标签：按视线分数纵向定位，显示视线分数与 EAR 数值。
        if (showHud) {
            // Maps score from -1..1 to a 0..1 fraction of the height. For example, a score of 0.2
            // gives 0.6, so the label sits 60% of the way down. A score of -1 puts it at the top,
            // and 1.5 is clamped to 1, the bottom edge.
            val gy = ((score + 1f) / 2f).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = maxHeight * gy)
                    .padding(top = 8.dp)
                    .background(Color(0x6600BCD4), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                // String.format uses the default locale, so the decimal separator follows the
                // device settings.
                Text(
                    "视线 ${"%.3f".format(score)} 睑 ${"%.3f".format(ear)}",
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }

        // 顶部操作条：提供设置、重校准、隐藏 HUD 等入口。
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(top = 4.dp),
            color = Color.Transparent,
        ) {
            // The toggle lambda flips showHud locally, so hiding the HUD involves no view model
            // call.
            ReaderTopBar(showHud, { showHud = !showHud }, onOpenSettings, onRecalibrate, onOpenOverlay)
        }

        // 底部提示：告知用户当前已进入"专注视线"状态。
        AnimatedVisibility(
            visible = armed,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = 40.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = Color.Black.copy(alpha = 0.6f),
            ) {
                Text(
                    "已进入专注视线模式",
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }

        // 上手提示：点击任意处关闭。
        if (showTip) {
            // Later children of the box draw over earlier ones, so the full-screen click layer
            // below also covers this card, and a tap on the card dismisses it too.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                shape = MaterialTheme.shapes.medium,
                color = Color(0xEE333333),
                shadowElevation = 4.dp,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("快速入门", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("• 左右滑动可切换书籍或页码", color = Color.White, fontSize = 13.sp)
                    Text("• 开启«专注视线»后轻点一次即可翻页", color = Color.White, fontSize = 13.sp)
                    Text("• 长按朗读按钮开始高光朗读，右上角菜单可调设置", color = Color.White, fontSize = 13.sp)
                    // fillMaxWidth with TextAlign.End right-aligns the closing hint across the
                    // card's full width.
                    Text(
                        "点击任意处关闭提示",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        textAlign = TextAlign.End,
                    )
                }
            }
            // 全屏点击层，点按后关闭提示
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { showTip = false }
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {}
        }

        // 底部小标签：显示当前页码，便于用户了解进度。
        Text(
            text = "第 ${page + 1} / ${vm.totalPages} 页",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = 12.dp),
            color = Color.Gray,
            fontSize = 12.sp,
        )
    }
}
