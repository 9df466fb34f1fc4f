/*
 * Writes VoLTE flags and the preferred network mode into Android's global settings, and reads the
 * VoLTE flags back. Each setter first tries a direct Settings.Global write, which needs
 * WRITE_SECURE_SETTINGS. If the app lacks that permission or the write throws, the setter falls
 * back to a shell "settings put global" command run through ShizukuHelper. Each setter returns
 * whether either path succeeded. Permission and Shizuku state are checked on every call.
 */
package com.selsavel.voltenetwork.utils

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

object NetworkSwitchHelper {
    private const val TAG = "NetworkSwitchHelper"

    fun hasWriteSecureSettings(context: Context): Boolean {
        return context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Enable or disable VoLTE Global Settings.
     * Returns true if successfully set.
     */
    fun setVoLteEnabled(context: Context, enabled: Boolean): Boolean {
        val value = if (enabled) 1 else 0
        var success = false

        // 1. Try via WRITE_SECURE_SETTINGS directly
        if (hasWriteSecureSettings(context)) {
            try {
                // success becomes true only if all three writes return without throwing; a throw
                // partway leaves the earlier keys written and moves on to the Shizuku path.
                Settings.Global.putInt(context.contentResolver, "volte_vt_enabled", value)
                Settings.Global.putInt(context.contentResolver, "voice_over_lte_enabled", value)
                Settings.Global.putInt(context.contentResolver, "vt_ims_enabled", value)
                success = true
            } catch (e: Exception) {
                Log.e(TAG, "Error setting VoLTE global setting", e)
            }
        }

        // 2. Try via Shizuku if direct failed
        if (!success && ShizukuHelper.isShizukuRunning() && ShizukuHelper.hasShizukuPermission()) {
            // The commands are joined with &&, so the second runs only if the first exits 0, and
            // the shell's exit status decides success; this path writes two of the three keys.
            val cmd = "settings put global volte_vt_enabled $value && " +
                      "settings put global voice_over_lte_enabled $value"
            success = ShizukuHelper.executeShellCommand(cmd)
        }

        return success
    }

    /**
     * Set the preferred network mode to the given value.
     */
    fun setPreferredNetworkMode(context: Context, mode: Int): Boolean {
        var success = false

        if (hasWriteSecureSettings(context)) {
            try {
                Settings.Global.putInt(context.contentResolver, "preferred_network_mode", mode)
                Settings.Global.putInt(context.contentResolver, "preferred_network_mode1", mode)
                Settings.Global.putInt(context.contentResolver, "preferred_network_mode2", mode)
                success = true
            } catch (e: Exception) {
                Log.e(TAG, "Error setting preferred network mode", e)
            }
        }

        // Try via Shizuku
        if (!success && ShizukuHelper.isShizukuRunning() && ShizukuHelper.hasShizukuPermission()) {
            // This command sets preferred_network_mode and preferred_network_mode1 only;
            // preferred_network_mode2 is written by the direct path alone.
            val cmd = "settings put global preferred_network_mode $mode && " +
                      "settings put global preferred_network_mode1 $mode"
            success = ShizukuHelper.executeShellCommand(cmd)
        }

        return success
    }

    /**
     * Check if global VoLTE is active
     */
    fun isVoLteGloballyEnabled(context: Context): Boolean {
        return try {
            // A missing key reads as 1, and either flag at 1 counts as enabled: volte_vt_enabled=0
            // with voice_over_lte_enabled unset gives 0 || 1, so the result is true.
            val volteVtEnabled = Settings.Global.getInt(context.contentResolver, "volte_vt_enabled", 1)
            val voiceOverLteEnabled = Settings.Global.getInt(context.contentResolver, "voice_over_lte_enabled", 1)
            volteVtEnabled == 1 || voiceOverLteEnabled == 1
        } catch (e: Exception) {
            true // default
        }
    }

    // Preferred network mode values
    const val MODE_4G_LTE_ONLY = 11
    const val MODE_5G_4G_AUTO = 26
    const val MODE_5G_NR_ONLY = 23
    const val MODE_3G_WCDMA_ONLY = 2
    const val MODE_2G_GSM_ONLY = 1
}
