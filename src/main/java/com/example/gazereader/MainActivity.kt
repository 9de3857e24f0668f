/*
 * Sets the activity's Compose content to the app wrapped in GazeReaderTheme, and keeps the screen
 * on while that content is shown.
 */
package com.example.gazereader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GazeReaderTheme {
                ReaderScreenRoot()
            }
        }
    }
}

@Composable
private fun ReaderScreenRoot() {
    var keepScreenOn by remember { mutableStateOf(true) }
    val view = LocalView.current
    // SideEffect copies the flag onto the hosting view after each successful composition, so the
    // view follows the remembered state, which starts as true.
    SideEffect { view.keepScreenOn = keepScreenOn }
    App()
}
