/*
 * Uses the Shizuku library to check whether the Shizuku app is installed and its binder reachable,
 * to request its permission, and to run shell commands with its rights. It also builds adb command
 * strings for manual setup. Each Shizuku-facing check catches Throwable and answers false, so
 * callers such as NetworkSwitchHelper can chain isShizukuRunning, hasShizukuPermission and
 * executeShellCommand without handling exceptions. executeShellCommand re-checks permission itself
 * and blocks until the spawned process exits.
 */
package com.selsavel.voltenetwork.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import rikka.shizuku.Shizuku

object ShizukuHelper {
    /**
     * Request code passed to Shizuku.requestPermission; requestShizukuPermission neither waits for
     * nor returns the user's answer.
     */
    private const val REQUEST_CODE = 1001
    private const val TAG = "ShizukuHelper"

    fun isShizukuInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isShizukuRunning(): Boolean {
        return try {
            Shizuku.pingBinder()
        } catch (e: Throwable) {
            false
        }
    }

    fun hasShizukuPermission(): Boolean {
        return try {
            // Pings first so the permission query is made only while the binder answers.
            if (!isShizukuRunning()) return false
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            false
        }
    }

    fun requestShizukuPermission() {
        try {
            if (isShizukuRunning() && !hasShizukuPermission()) {
                Shizuku.requestPermission(REQUEST_CODE)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error requesting Shizuku permission", e)
        }
    }

    /**
     * Executes a shell command with elevated permissions via Shizuku
     */
    fun executeShellCommand(cmd: String): Boolean {
        return try {
            if (!hasShizukuPermission()) return false
            
            // Run through Shizuku.newProcess, reached via reflection.
            val method = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java
            )
            method.isAccessible = true
            // Wrapping cmd in sh -c lets one string carry shell operators such as &&.
            val process = method.invoke(null, arrayOf("sh", "-c", cmd), null, null) as Process
            // waitFor blocks the calling thread until the process ends; only exit code 0 counts as
            // success.
            val exitCode = process.waitFor()
            // Close the process's pipes and end it, so that no descriptors stay open per call.
            process.inputStream.close()
            process.errorStream.close()
            process.outputStream.close()
            process.destroy()
            Log.d(TAG, "Executed Shizuku cmd: $cmd exitCode=$exitCode")
            exitCode == 0
        } catch (e: Throwable) {
            Log.e(TAG, "Failed executing Shizuku shell cmd: $cmd", e)
            false
        }
    }

    /**
     * ADB command that grants WRITE_SECURE_SETTINGS to the given package
     */
    fun getAdbGrantCommand(packageName: String): String {
        return "adb shell pm grant $packageName android.permission.WRITE_SECURE_SETTINGS"
    }

    /**
     * ADB commands that enable VoLTE
     */
    fun getVoLteAdbEnableCommands(): List<String> {
        return listOf(
            "adb shell settings put global volte_vt_enabled 1",
            "adb shell settings put global voice_over_lte_enabled 1",
            "adb shell settings put global vt_ims_enabled 1"
        )
    }

    /**
     * ADB command that sets preferred network mode 26 (5G/4G auto)
     */
    fun get5gForceAdbCommand(): String {
        return "adb shell settings put global preferred_network_mode ${NetworkSwitchHelper.MODE_5G_4G_AUTO}"
    }

    /**
     * ADB command that sets preferred network mode 11 (4G LTE only)
     */
    fun get4gForceAdbCommand(): String {
        return "adb shell settings put global preferred_network_mode ${NetworkSwitchHelper.MODE_4G_LTE_ONLY}"
    }
}
