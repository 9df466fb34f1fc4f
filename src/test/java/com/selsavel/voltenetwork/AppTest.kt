/*
 * Runs the app under Robolectric and drives the Compose UI end to end against shadowed telephony,
 * settings, clipboard, toasts and started activities. Each test launches MainActivity itself and
 * finds nodes by visible text or content description, so changing a label breaks the matching
 * test. Rights are granted on the application shadow before start(), except in tests about the
 * missing-right path. Writes are checked by reading Settings.Global afterwards, where null means
 * the key was never written.
 */
package com.selsavel.voltenetwork

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty rule launches no activity, because each test starts its own through
     * ActivityScenario. The rule is used only to find and drive nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    /**
     * performScrollTo comes first because the home column is taller than the screen, and lower
     * buttons start off-screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    private fun global(key: String) = Settings.Global.getString(app.contentResolver, key)
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
    /**
     * Must run before start(), because the screen reads its rights on composition.
     */
    private fun grantWriteSecureSettings() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

    /**
     * Appends one active subscription at slot index id - 1 (id 1 is slot 0) to the list already
     * set. It then gives that subscription its own TelephonyManager, reporting networkType,
     * through the default manager's per-subscription lookup.
     */
    private fun addSim(id: Int, carrier: String, networkType: Int) {
        val subscriptions = app.getSystemService(SubscriptionManager::class.java)!!
        val info = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1)
            .setCarrierName(carrier).setCountryIso("vn").buildSubscriptionInfo()
        shadowOf(subscriptions).setActiveSubscriptionInfoList(subscriptions.activeSubscriptionInfoList.orEmpty() + info)
        val simTelephony = Shadow.newInstanceOf(TelephonyManager::class.java)
        shadowOf(simTelephony).setDataNetworkType(networkType)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(id, simTelephony)
    }

    @Test fun startShowsHomeScreen() {
        start()
        shows("Quản lý VoLTE & Mạng di động")
    }

    /**
     * Checks that each generated id resolves to the expected entry name, so renaming or dropping
     * one of these resources fails here.
     */
    @Test fun packagedResourcesKeepCommittedIds() {
        val res = app.resources
        assertEquals("ic_tile_network", res.getResourceEntryName(R.drawable.ic_tile_network))
        assertEquals("ic_tile_radio", res.getResourceEntryName(R.drawable.ic_tile_radio))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("ic_launcher_round", res.getResourceEntryName(R.mipmap.ic_launcher_round))
        assertEquals("Theme.VoLTENetworkManager", res.getResourceEntryName(R.style.Theme_VoLTENetworkManager))
        assertEquals("backup_rules", res.getResourceEntryName(R.xml.backup_rules))
        assertEquals("data_extraction_rules", res.getResourceEntryName(R.xml.data_extraction_rules))
    }

    /**
     * Subscription 2, set at slot index 1, is expected to appear as "SIM 2", with its country "vn"
     * shown as "VN". The carrier of subscription 1 is expected as the main one.
     */
    @Test fun statusShowsEachSimWithItsNetworkType() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        addSim(1, "Viettel", TelephonyManager.NETWORK_TYPE_LTE)
        addSim(2, "Vinaphone", TelephonyManager.NETWORK_TYPE_NR)
        start()
        shows("Nhà mạng chính: Viettel")
        shows("Số SIM: 2")
        shows("SIM 2: Vinaphone (VN)")
        shows("Mạng SIM 1: 4G LTE")
        shows("Mạng SIM 2: 5G NR (Siêu tốc)")
    }

    /**
     * Without READ_PHONE_STATE the screen shows placeholders and requests the permission exactly
     * once. The test then adds a SIM and grants the permission before the result comes back.
     */
    @Test fun noSimShowsPlaceholdersThenReadsAgainOncePhoneStateIsGranted() {
        start().onActivity { activity ->
            shows("Nhà mạng chính: Chưa gắn SIM")
            shows("Mạng: Không có kết nối")
            shows("Số SIM: 0")
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
            addSim(1, "Mobifone", TelephonyManager.NETWORK_TYPE_UMTS)
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            // Robolectric shows no dialog, so the result is delivered by hand. The launcher
            // callback then reads status again.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        shows("Số SIM: 1")
        shows("Mạng SIM 1: 3G HSPA/UMTS")
    }

    /**
     * The switch starts on with empty settings. Turning it off writes 0 to both VT keys, and
     * turning it on again writes 1 to voice_over_lte_enabled.
     */
    @Test fun voLteSwitchWritesBothWaysWithWriteSecureSettings() {
        grantWriteSecureSettings()
        start()
        compose.onNode(isToggleable()).assertIsOn().performClick().assertIsOff()
        assertEquals("0", global("volte_vt_enabled"))
        assertEquals("0", global("vt_ims_enabled"))
        compose.onNode(isToggleable()).performClick().assertIsOn()
        assertEquals("1", global("voice_over_lte_enabled"))
    }

    /**
     * With no right, the toggle snaps back on, the warning appears and no key is written.
     */
    @Test fun voLteWithoutAnyRightShowsHowToGrantIt() {
        start()
        compose.onNode(isToggleable()).performClick().assertIsOn()
        compose.onNodeWithText("Không ghi được cài đặt VoLTE", substring = true).assertExists()
        assertNull(global("volte_vt_enabled"))
    }

    /**
     * "4G LTE only" is expected as 11 under both preferred_network_mode and
     * preferred_network_mode2.
     */
    @Test fun networkModeButtonWritesItsMode() {
        grantWriteSecureSettings()
        start()
        click("Chỉ 4G LTE")
        assertEquals("11", global("preferred_network_mode"))
        assertEquals("11", global("preferred_network_mode2"))
        shows("Đã chuyển sang: Chỉ 4G LTE")
    }

    @Test fun networkModeWithoutAnyRightShowsFailure() {
        start()
        click("Chỉ 2G GSM")
        shows("Không đổi được chế độ mạng. Cần quyền WRITE_SECURE_SETTINGS hoặc Shizuku.")
        assertNull(global("preferred_network_mode"))
    }

    @Test fun hiddenSettingsButtonStartsRadioInfo() {
        start()
        click("Mở RadioInfo / Cài đặt mạng")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.android.settings", "com.android.settings.RadioInfo"), started.component)
    }

    @Test fun hiddenSettingsWithNothingToOpenShowsToast() {
        start()
        // With this set, starting an activity that nothing resolves throws. The launcher therefore
        // takes its failure path and shows the toast.
        shadowOf(app).checkActivities(true)
        click("Mở RadioInfo / Cài đặt mạng")
        assertEquals("Không thể mở trang cài đặt ẩn trên thiết bị này", ShadowToast.getTextOfLatestToast())
    }

    @Test fun adbGrantCommandIsCopied() {
        start()
        compose.onAllNodesWithContentDescription("Copy")[0].performScrollTo().performClick()
        // The expected command embeds this app's own package name.
        assertEquals("adb shell pm grant com.selsavel.voltenetwork android.permission.WRITE_SECURE_SETTINGS", clipboardText())
    }

    /**
     * The dial intent carries the code with each # percent-encoded as %23, and the back button
     * then returns to the home screen.
     */
    @Test fun oemGuideDialsEncodedCodeAndLeadsBack() {
        start()
        click("Mã bí mật theo hãng")
        compose.onAllNodesWithText("Quay Số Tự Động")[0].performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:*%23*%2386583%23*%23*", intent.dataString)
        compose.onNodeWithText("← Quay lại").performClick()
        shows("Quản lý VoLTE & Mạng di động")
    }

    @Test fun oemGuideCopiesCode() {
        start()
        click("Mã bí mật theo hãng")
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals("*#*#86583#*#*", clipboardText())
        assertEquals("Đã sao chép: *#*#86583#*#*", ShadowToast.getTextOfLatestToast())
    }

    @Test fun oemGuideWithoutDialerShowsToast() {
        start()
        click("Mã bí mật theo hãng")
        // This is set after opening the guides, so only the dial attempt meets the missing dialer.
        shadowOf(app).checkActivities(true)
        compose.onAllNodesWithText("Quay Số Tự Động")[0].performClick()
        assertEquals("Không thể mở Trình gọi điện", ShadowToast.getTextOfLatestToast())
    }
}
