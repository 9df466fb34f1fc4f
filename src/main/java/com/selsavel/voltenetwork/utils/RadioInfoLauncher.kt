package com.selsavel.voltenetwork.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

object RadioInfoLauncher {
    private const val TAG = "RadioInfoLauncher"

    // Danh sách các component selectors hoặc action cho màn hình cài đặt mạng di động
    private val TARGET_INTENTS = listOf(
        // 1. Hidden RadioInfo / testing settings
        Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.RadioInfo")),
        Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.Settings\$RadioInfoActivity")),
        Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.TestingSettings")),
        
        // 2. Samsung-specific network mode settings
        Intent().setComponent(ComponentName("com.samsung.android.app.telephonyui", "com.samsung.android.app.telephonyui.netsettings.BandSelection")),
        Intent().setComponent(ComponentName("com.samsung.android.app.telephonyui", "com.samsung.android.app.telephonyui.HiddenNetworkSetting")),
        
        // 3. Testing / Engineering menu
        Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.Settings\$TestingSettingsActivity")),
        
        // 4. Mediatek engineering mode
        Intent().setComponent(ComponentName("com.mediatek.engineermode", "com.mediatek.engineermode.EngineerMode")),
        
        // 5. Qualcomm network settings
        Intent().setComponent(ComponentName("com.qualcomm.qti.networksetting", "com.qualcomm.qti.networksetting.NetworkSetting")),
        
        // 6. Standard APIs for data settings / phone network mode menus
        Intent("android.settings.DATA_ROAMING_SETTINGS"),
        Intent("android.settings.NETWORK_OPERATOR_SETTINGS"),
        Intent("android.settings.WIRELESS_SETTINGS")
    )

    /**
     * Thử mở RadioInfo hoặc các trang cài đặt mạng ẩn; nếu tất cả thất bại, mở Cài đặt chuyển vùng dữ liệu.
     */
    fun launchRadioInfo(context: Context): Boolean {
        // Intents are tried in list order and the first one that starts wins. A missing or
        // unexported activity throws, and the loop moves on to the next entry. addFlags changes
        // the shared list entries, so later calls only set the same flag again.
        for (intent in TARGET_INTENTS) {
            try {
                // Khởi chạy qua ngữ cảnh context, giúp bỏ qua yêu cầu phải có activity context ở Android mới
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Each entry has either a component or an action, so one of the two is always
                // logged.
                Log.d(TAG, "Successfully launched intent: ${intent.component ?: intent.action}")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Failed to launch intent: ${intent.component ?: intent.action} - ${e.message}")
            }
        }

        // Fallback tối hậu: Trang Cài đặt chuyển vùng dữ liệu (Roaming Settings)
        try {
            // Reached only after every listed intent has thrown.
            val fallbackIntent = Intent("android.settings.DATA_ROAMING_SETTINGS")
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallbackIntent)
            Toast.makeText(context, "Đã mở Cài đặt mạng di động (RadioInfo bị HĐH ẩn hoàn toàn)", Toast.LENGTH_LONG).show()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "All launch attempts failed", e)
            Toast.makeText(context, "Không thể mở trang cài đặt ẩn trên thiết bị này", Toast.LENGTH_SHORT).show()
        }
        // False only when the fallback also threw, and the user has already seen a toast by then.
        return false
    }

    /**
     * Mở trình quay số với mã được điền sẵn
     */
    fun openDialerWithCode(context: Context, code: String) {
        try {
            // The code is percent-encoded so that characters such as # reach the dialer instead of
            // being parsed as URI syntax. For example, "#" becomes "%23".
            val encodedCode = Uri.encode(code)
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$encodedCode")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open dialer with code: $code", e)
            Toast.makeText(context, "Không thể mở Trình gọi điện", Toast.LENGTH_SHORT).show()
        }
    }
}
