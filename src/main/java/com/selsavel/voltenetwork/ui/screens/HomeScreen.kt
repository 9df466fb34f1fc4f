/*
 * Builds the single scrolling home screen, where each card reads or changes phone network state
 * through helper objects. Network status and the VoLTE flag are read once into remembered state.
 * They are read again only after the user acts or after the phone permission is granted. The four
 * permission checks are remembered against a counter. Shizuku listeners bump that counter, so the
 * checks refresh when a binder arrives or a permission answer comes back. The Boolean result of
 * each write decides which message appears under its card.
 */
package com.selsavel.voltenetwork.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.voltenetwork.R
import com.selsavel.voltenetwork.ui.theme.cardBorder
import com.selsavel.voltenetwork.ui.theme.cardSurface
import com.selsavel.voltenetwork.ui.theme.glassSurface
import com.selsavel.voltenetwork.ui.theme.indigoBackground
import com.selsavel.voltenetwork.ui.theme.orangeWarning
import com.selsavel.voltenetwork.ui.theme.tealPrimary
import com.selsavel.voltenetwork.ui.theme.textPrimary
import com.selsavel.voltenetwork.ui.theme.textSecondary
import com.selsavel.voltenetwork.utils.NetworkSwitchHelper
import com.selsavel.voltenetwork.utils.RadioInfoLauncher
import com.selsavel.voltenetwork.utils.ShizukuHelper
import com.selsavel.voltenetwork.utils.TelephonyHelper
import rikka.shizuku.Shizuku

/**
 * onOpenGuides is invoked only by the last button. The screen keeps no navigation state of its
 * own.
 */
@Composable
fun HomeScreen(onOpenGuides: () -> Unit) {
    val context = LocalContext.current
    // Read on first composition. Without READ_PHONE_STATE it holds placeholder values (AppTest
    // expects "Chưa gắn SIM" and 0 SIMs) until the permission callback below replaces it.
    var status by remember { mutableStateOf(TelephonyHelper.getNetworkStatus(context)) }
    // The switch starts from the stored setting, not a UI default, so it reflects values written
    // earlier by adb or by this app.
    var voLteOn by remember { mutableStateOf(NetworkSwitchHelper.isVoLteGloballyEnabled(context)) }
    // While this is null, no warning shows. A failed VoLTE write sets it, and the next successful
    // write clears it.
    var voLteMessage by remember { mutableStateOf<String?>(null) }
    // The message stays until the next mode button is pressed, and each press overwrites it.
    var modeMessage by remember { mutableStateOf<String?>(null) }
    // Bumped whenever the rights may have changed, so that they are read again.
    var rightsVersion by remember { mutableIntStateOf(0) }
    // Keyed on rightsVersion: remember recomputes these four values only when the counter changes.
    // That avoids repeating the checks on every recomposition, while a single Shizuku event
    // refreshes all four together.
    val hasWriteSecure = remember(rightsVersion) { NetworkSwitchHelper.hasWriteSecureSettings(context) }
    val shizukuInstalled = remember(rightsVersion) { ShizukuHelper.isShizukuInstalled(context) }
    val shizukuRunning = remember(rightsVersion) { ShizukuHelper.isShizukuRunning() }
    val shizukuGranted = remember(rightsVersion) { ShizukuHelper.hasShizukuPermission() }

    // Registered during composition so that the LaunchedEffect below can launch it. On denial,
    // status keeps its placeholder values and the request is not retried while the screen stays
    // composed.
    val phonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) status = TelephonyHelper.getNetworkStatus(context)
    }
    // Runs once each time the screen enters composition. Opening the guides removes HomeScreen
    // from composition, so coming back re-reads status and asks again if the permission is still
    // missing.
    LaunchedEffect(Unit) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            phonePermission.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }
    // Listeners are added on entering composition and removed in onDispose, so a screen that has
    // been left stops receiving Shizuku callbacks. Either event bumps rightsVersion, which
    // invalidates the four remembered checks above.
    DisposableEffect(Unit) {
        val binderReceived = Shizuku.OnBinderReceivedListener { rightsVersion++ }
        // Both arguments are ignored, so allowed and refused answers alike trigger a fresh read of
        // the rights.
        val permissionResult = Shizuku.OnRequestPermissionResultListener { _, _ -> rightsVersion++ }
        Shizuku.addBinderReceivedListener(binderReceived)
        Shizuku.addRequestPermissionResultListener(permissionResult)
        onDispose {
            Shizuku.removeBinderReceivedListener(binderReceived)
            Shizuku.removeRequestPermissionResultListener(permissionResult)
        }
    }

    // verticalScroll sits after padding, so the 16dp margin stays fixed around the viewport while
    // the content scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(indigoBackground)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Quản lý VoLTE & Mạng di động",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary
        )

        HomeCard("Trạng thái mạng") {
            InfoLine("Nhà mạng chính: ${status.defaultDataSimCarrier}")
            InfoLine("Mạng: ${status.overallNetworkType}")
            InfoLine("Số SIM: ${status.simCount}")
            // Each active SIM gets one translucent panel. With no SIM, the card shows only the
            // three summary lines.
            status.activeSimList.forEach { sim ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(glassSurface)
                        .padding(12.dp)
                ) {
                    Text("SIM ${sim.simSlotIndex}: ${sim.carrierName} (${sim.countryIso})", color = tealPrimary, fontWeight = FontWeight.Bold)
                    InfoLine("Mạng SIM ${sim.simSlotIndex}: ${sim.networkType}")
                    InfoLine("Dữ liệu: ${if (sim.isDataActive) "Bật" else "Tắt"}")
                    InfoLine("IMS: ${if (sim.isImsRegistered) "Đã đăng ký" else "Chưa đăng ký"}")
                    InfoLine("VoLTE: ${if (sim.isVoLteSupported) "Hỗ trợ" else "Không hỗ trợ"}")
                }
            }
        }

        HomeCard("VoLTE") {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Bật VoLTE toàn hệ thống", color = textPrimary, modifier = Modifier.weight(1f))
                // The switch is not bound to the requested value. After the write, voLteOn is read
                // back from the setting, so a failed write leaves the switch where it was, as
                // AppTest expects, and the warning explains why.
                Switch(checked = voLteOn, onCheckedChange = { enabled ->
                    voLteMessage = if (NetworkSwitchHelper.setVoLteEnabled(context, enabled)) null
                    else "Không ghi được cài đặt VoLTE. Hãy cấp quyền WRITE_SECURE_SETTINGS bằng lệnh ADB bên dưới, hoặc bật Shizuku và cấp quyền cho ứng dụng."
                    voLteOn = NetworkSwitchHelper.isVoLteGloballyEnabled(context)
                })
            }
            voLteMessage?.let { Text(it, color = orangeWarning) }
        }

        HomeCard("Chế độ mạng ưu tiên", R.drawable.ic_tile_network) {
            // The label is reused in the success message, so renaming one also changes text that
            // the tests match, for example "Đã chuyển sang: Chỉ 4G LTE".
            listOf(
                "Chỉ 4G LTE" to NetworkSwitchHelper.MODE_4G_LTE_ONLY,
                "5G/4G tự động" to NetworkSwitchHelper.MODE_5G_4G_AUTO,
                "Chỉ 5G NR" to NetworkSwitchHelper.MODE_5G_NR_ONLY,
                "Chỉ 3G WCDMA" to NetworkSwitchHelper.MODE_3G_WCDMA_ONLY,
                "Chỉ 2G GSM" to NetworkSwitchHelper.MODE_2G_GSM_ONLY
            ).forEach { (label, mode) ->
                Button(onClick = {
                    modeMessage = if (NetworkSwitchHelper.setPreferredNetworkMode(context, mode)) "Đã chuyển sang: $label"
                    else "Không đổi được chế độ mạng. Cần quyền WRITE_SECURE_SETTINGS hoặc Shizuku."
                }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
            modeMessage?.let { Text(it, color = textSecondary) }
        }

        HomeCard("Cài đặt mạng ẩn") {
            // AppTest expects this to start the Settings RadioInfo activity, or to show a toast
            // when no activity can handle it.
            Button(onClick = { RadioInfoLauncher.launchRadioInfo(context) }, modifier = Modifier.fillMaxWidth()) {
                Image(painterResource(R.drawable.ic_tile_radio), contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text("Mở RadioInfo / Cài đặt mạng")
            }
        }

        // These lines show the rights as last read. The answer to the button's request arrives
        // through the Shizuku listener above, whose counter bump updates them.
        HomeCard("Quyền") {
            InfoLine("WRITE_SECURE_SETTINGS: ${if (hasWriteSecure) "Đã cấp" else "Chưa cấp"}")
            InfoLine("Shizuku đã cài: ${if (shizukuInstalled) "Có" else "Không"}")
            InfoLine("Shizuku đang chạy: ${if (shizukuRunning) "Có" else "Không"}")
            InfoLine("Quyền Shizuku: ${if (shizukuGranted) "Đã cấp" else "Chưa cấp"}")
            Button(onClick = { ShizukuHelper.requestShizukuPermission() }) { Text("Xin quyền Shizuku") }
        }

        // The grant command comes first in the list. AppTest clicks the first Copy icon and
        // expects the pm grant command, so this order matters.
        HomeCard("Lệnh ADB cho máy tính") {
            (listOf(ShizukuHelper.getAdbGrantCommand(context.packageName)) + ShizukuHelper.getVoLteAdbEnableCommands() +
                ShizukuHelper.get5gForceAdbCommand() + ShizukuHelper.get4gForceAdbCommand()).forEach { command ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(command, color = textPrimary, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    IconButton(onClick = { copyToClipboard(context, command) }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Copy", tint = textSecondary)
                    }
                }
            }
        }

        Button(onClick = onOpenGuides, modifier = Modifier.fillMaxWidth()) { Text("Mã bí mật theo hãng") }
    }
}

/**
 * Shared frame for every section: a bordered rounded card with a title row. The content lambda
 * runs in a ColumnScope with 8dp spacing, so children stack vertically.
 */
@Composable
private fun HomeCard(title: String, icon: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // icon is a drawable resource id. When it is null, only the title shows, which is
                // how every card except the network-mode card is built.
                icon?.let { Image(painterResource(it), contentDescription = null, modifier = Modifier.size(20.dp)) }
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = textPrimary)
            }
            content()
        }
    }
}

/**
 * Secondary-coloured body text used for every status line. The tests find these lines by their
 * exact text.
 */
@Composable
private fun InfoLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
}
