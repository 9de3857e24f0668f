package com.example.gazereader

import android.content.pm.PackageManager
import android.view.ViewGroup
import com.example.gazereader.AppHarness.click
import com.example.gazereader.AppHarness.launch
import com.example.gazereader.AppHarness.texts
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() { AppHarness.shutdownCamera() }

    @Test fun newInstallOpensCalibrationWithScreenKeptOn() {
        val activity = launch().get()
        assertTrue(texts().toString(), "请注视屏幕底部的圆点（两秒）" in texts())
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(composeView.getChildAt(0).keepScreenOn)
    }

    @Test fun refusedPermissionShowsPromptWhoseButtonAsksAgain() {
        val activity = launch(granted = false).get()
        val first = shadowOf(activity).lastRequestedPermission
        assertTrue("需要摄像头权限才能进行视线追踪" in texts())
        click("授予权限")
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(first, request)
        shadowOf(AppHarness.app).grantPermissions(request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppHarness.idle()
        assertTrue("请注视屏幕底部的圆点（两秒）" in texts())
    }
}
