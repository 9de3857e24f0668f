/*
 * Builds the root gaze-reader UI from a few remembered flags that decide which single screen is
 * shown. One camera controller, created once, publishes features that both the calibration screen
 * and the reader's view model consume. The calibration store supplies the sign and thresholds that
 * the reader's estimator and tracker are built from. Recalibrating clears the store and resets the
 * flag, so the calibration screen takes over again.
 */
package com.example.gazereader

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.example.gazereader.camera.GazeCameraController
import com.example.gazereader.gaze.CalibrationStore
import com.example.gazereader.gaze.GazeEstimator
import com.example.gazereader.gaze.GazeTracker
import com.example.gazereader.ui.CalibrationScreen
import com.example.gazereader.ui.OverlayScreen
import com.example.gazereader.ui.ReaderScreen
import com.example.gazereader.ui.ReaderViewModel
import com.example.gazereader.ui.SettingsDialog
import com.example.gazereader.ui.SettingsStore

/**
 * 应用根拼装：申请相机权限 → 启动相机帧源 → 若未校准显示校准页，
 * 否则显示 Overlay 页或 Reader（Reader 上可弹出设置弹窗）。
 */
@Composable
fun App() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val store = remember { CalibrationStore(context) }
    val settings = remember { SettingsStore(context) }

    // Seeded once from the store; afterwards it changes only through the calibration callback or
    // the recalibrate action, not by re-reading the store.
    var calibrated by remember { mutableStateOf(store.isDone()) }
    var showSettings by remember { mutableStateOf(false) }
    var showOverlay by remember { mutableStateOf(false) }

    // 相机权限
    var hasPermission by remember {
        // Checked synchronously on first composition, so an already granted permission shows no
        // request.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // Runs once, when App first enters composition; after a denial, only the prompt's button
    // launches the request again.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    val controller = remember { GazeCameraController(context) }
    // Keyed on the lifecycle owner: if the owner changes, the old effect's stop runs before start
    // is called with the new owner.
    DisposableEffect(lifecycleOwner) {
        controller.start(lifecycleOwner)
        onDispose { controller.stop() }
    }

    when {
        // Branch order sets priority: missing permission hides everything, then missing
        // calibration, then the overlay, and the reader last.
        !hasPermission -> PermissionPrompt { permissionLauncher.launch(Manifest.permission.CAMERA) }
        !calibrated -> {
            CalibrationScreen(controller.features, store) { calibrated = true }
        }
        showOverlay -> OverlayScreen { showOverlay = false }
        else -> {
            // Remembered without keys, so the store and settings values are read only when this
            // branch enters composition; a fresh view model is built only after the branch leaves,
            // for example via the overlay or recalibration.
            val vm = remember {
                ReaderViewModel(
                    GazeEstimator(store.sign()),
                    GazeTracker(
                        store.thresholdTop(), store.bottomArmThreshold(),
                        settings.dwellMs(), settings.dwellMs()
                    ),
                    controller.features,
                )
            }
            // The effect's scope is handed to the view model, so anything it launches there is
            // cancelled when the reader branch leaves composition.
            LaunchedEffect(Unit) { vm.start(this) }

            if (showSettings) {
                SettingsDialog(settings) { showSettings = false }
            }
            ReaderScreen(
                vm = vm,
                onOpenSettings = { showSettings = true },
                onRecalibrate = { store.clear(); calibrated = false },
                onOpenOverlay = { showOverlay = true },
            )
        }
    }
}

/**
 * Shows a centered message with a button whose callback relaunches the camera permission request.
 */
@Composable
private fun PermissionPrompt(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("需要摄像头权限才能进行视线追踪", fontSize = 16.sp)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) { Text("授予权限") }
    }
}
