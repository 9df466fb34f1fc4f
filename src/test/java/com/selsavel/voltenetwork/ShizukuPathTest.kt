/*
 * Checks the Shizuku route for the VoLTE switch and the network-mode buttons when
 * WRITE_SECURE_SETTINGS is not granted. A package named after the Shizuku manager is installed,
 * then ShizukuServerStandIn sends its binder and answers the permission request with the test's
 * choice. The assertions read Settings.Global to see what the shell commands wrote.
 */
package com.selsavel.voltenetwork

import android.app.Application
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import shizuku.standin.ShizukuServerStandIn

/** Without WRITE_SECURE_SETTINGS: the Shizuku path, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ShizukuPathTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    private fun global(key: String) = Settings.Global.getString(app.contentResolver, key)

    /**
     * Each step asserts the screen has reacted before the next one starts. The binder arrival must
     * flip "running" to yes through the rightsVersion listener before the permission button is
     * pressed.
     */
    private fun startAndAskPermission(userAllows: Boolean) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        ActivityScenario.launch(MainActivity::class.java)
        shows("Shizuku đang chạy: Không")
        ShizukuServerStandIn(app, userAllows).sendBinder()
        shows("Shizuku đang chạy: Có")
        shows("Quyền Shizuku: Chưa cấp")
        compose.onNodeWithText("Xin quyền Shizuku").performScrollTo().performClick()
    }

    /**
     * Shizuku keeps its binder in static state, so clearing it after each test stops the next test
     * from starting with Shizuku already running.
     */
    @After fun dropBinder() = Shizuku.onBinderReceived(null, app.packageName)

    @Test fun allowedPermissionSwitchesVoLteAndModeThroughShizuku() {
        startAndAskPermission(userAllows = true)
        shows("Shizuku đã cài: Có")
        shows("Quyền Shizuku: Đã cấp")
        compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOff()
        assertEquals("0", global("volte_vt_enabled"))
        assertEquals("0", global("voice_over_lte_enabled"))
        compose.onNodeWithText("Chỉ 5G NR").performScrollTo().performClick()
        // AppTest checks preferred_network_mode and preferred_network_mode2 on the
        // WRITE_SECURE_SETTINGS path, while this path is checked at preferred_network_mode1, with
        // 23 for 5G NR only.
        assertEquals("23", global("preferred_network_mode1"))
        shows("Đã chuyển sang: Chỉ 5G NR")
    }

    @Test fun refusedPermissionShowsVoLteFailureAndWritesNothing() {
        startAndAskPermission(userAllows = false)
        shows("Quyền Shizuku: Chưa cấp")
        // After a refusal, the toggle snaps back on and the VoLTE warning appears.
        compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        compose.onNodeWithText("Không ghi được cài đặt VoLTE", substring = true).assertExists()
        assertNull(global("volte_vt_enabled"))
    }
}
