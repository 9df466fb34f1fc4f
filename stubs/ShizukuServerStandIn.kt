/*
 * Stand-in for the Shizuku server and the device's shell, which can't run here; on the test class
 * path only. It hands its binder to the app through the app's ShizukuProvider as the Shizuku app
 * does, answers the permission check (denied until a request is allowed), sends the answer to a
 * permission request back to the app, and runs the `sh -c` command chains that the app sends:
 * `settings put global KEY VALUE` lands in the app's Settings.Global, the chain stops at the first
 * command that fails, and a command it does not know exits with 127.
 */
package shizuku.standin

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.Settings
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/** [allowsRequests] is the user's answer to every permission request. */
class ShizukuServerStandIn(private val context: Context, private val allowsRequests: Boolean) : IShizukuService.Default() {
    private var granted = false
    private val binder = Binder().apply { attachInterface(this@ShizukuServerStandIn, "moe.shizuku.server.IShizukuService") }

    fun sendBinder() {
        val extras = Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(binder)) }
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null, extras)
        // A server answers the app's attach with its state, the grant included.
        application().bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-version", 13)
            putBoolean("shizuku:attach-reply-permission-granted", granted)
        })
    }

    /** The app's callback that a server receives when the app attaches. */
    private fun application() =
        Shizuku::class.java.getDeclaredField("SHIZUKU_APPLICATION").apply { isAccessible = true }.get(null) as IShizukuApplication

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        granted = allowsRequests
        application().dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean("shizuku:request-permission-reply-allowed", granted)
        })
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val exitCode = if (cmd.size == 3 && cmd[0] == "sh" && cmd[1] == "-c") runChain(cmd[2]) else 127
        val processBinder = Binder()
        // The shell has exited, so its own ends of the stdin, stdout and stderr pipes are closed.
        val (stdin, stdout, stderr) = List(3) { ParcelFileDescriptor.createPipe() }
        listOf(stdin[0], stdout[1], stderr[1]).forEach { it.close() }
        return object : IRemoteProcess.Default() {
            override fun asBinder() = processBinder
            override fun getOutputStream() = stdin[1]
            override fun getInputStream() = stdout[0]
            override fun getErrorStream() = stderr[0]
            override fun waitFor() = exitCode
            override fun exitValue() = exitCode
        }
    }

    private fun runChain(chain: String): Int {
        for (command in chain.split("&&")) {
            val words = command.trim().split(Regex("\\s+"))
            if (words.size != 5 || words.take(3) != listOf("settings", "put", "global")) return 127
            Settings.Global.putString(context.contentResolver, words[3], words[4])
        }
        return 0
    }
}
