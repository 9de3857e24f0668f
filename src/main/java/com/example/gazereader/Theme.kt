package com.example.gazereader

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** 应用主题：Material 3 默认配色。 */
@Composable
fun GazeReaderTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
