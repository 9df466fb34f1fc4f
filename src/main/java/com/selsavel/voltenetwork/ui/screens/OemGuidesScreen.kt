/*
 * Renders a scrollable screen of brand cards, where each row shows a dialer code with a copy
 * button and a dial button. OemGuidesScreen makes four OemGuideCard calls. Each call gets a fixed
 * list of OemCodeItem entries and two lambdas that capture the current Context: one passes the
 * code to RadioInfoLauncher.openDialerWithCode, the other to copyToClipboard. OemGuideCard keeps
 * no state of its own. It only forwards the tapped row's code string to whichever lambda matches
 * the pressed control. copyToClipboard puts that string on the system clipboard as plain text and
 * confirms it with a short toast.
 */
package com.selsavel.voltenetwork.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.voltenetwork.ui.theme.cardBorder
import com.selsavel.voltenetwork.ui.theme.cardSurface
import com.selsavel.voltenetwork.ui.theme.cyanAccent
import com.selsavel.voltenetwork.ui.theme.glassSurface
import com.selsavel.voltenetwork.ui.theme.indigoBackground
import com.selsavel.voltenetwork.ui.theme.orangeWarning
import com.selsavel.voltenetwork.ui.theme.tealPrimary
import com.selsavel.voltenetwork.ui.theme.tealVariant
import com.selsavel.voltenetwork.ui.theme.textPrimary
import com.selsavel.voltenetwork.ui.theme.textSecondary
import com.selsavel.voltenetwork.utils.RadioInfoLauncher

/**
 * One row of a card. code is both displayed and passed unchanged to the dial and copy callbacks,
 * description is shown under it, and actionName becomes the dial button's label.
 */
data class OemCodeItem(
    val code: String,
    val description: String,
    val actionName: String
)

@Composable
fun OemGuidesScreen() {
    /**
     * Every onDial and onCopy lambda below captures this composition Context, so the dial call,
     * the clipboard lookup and the toast all run against the hosting Context.
     */
    val context = LocalContext.current
    /**
     * Because the scroll state is remembered, the scroll position survives recomposition instead
     * of resetting to the top each time the screen redraws.
     */
    val scrollState = rememberScrollState()

    /**
     * Modifier order matters here. The background comes before the padding, so the indigo fill
     * reaches the screen edges. The padding comes before verticalScroll, so the 16 dp margin stays
     * fixed while the content scrolls inside it. spacedBy puts 16 dp only between the six children
     * (two texts and four cards), never before the first or after the last.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(indigoBackground)
            .padding(16.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Mã Bí Mật & Hướng Dẫn Mở Khóa Theo Hãng",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = textPrimary
        )

        Text(
            text = "Một số dòng máy bị nhà sản xuất/nhà mạng ẩn công tắc VoLTE. Bấm nút bên dưới để quay số hoặc sao chép mã giải mã.",
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary
        )

        // Xiaomi / Redmi / POCO
        OemGuideCard(
            brandName = "Xiaomi / POCO / Redmi (MIUI / HyperOS)",
            badgeColor = cyanAccent,
            items = listOf(
                OemCodeItem("*#*#86583#*#*", "Tắt kiểm tra nhà mạng VoLTE (Hiện lại công tắc VoLTE trong Cài đặt SIM)", "Quay Số Tự Động"),
                OemCodeItem("*#*#869434#*#*", "Tắt kiểm tra nhà mạng VoWiFi (Hiện công tắc Gọi qua Wi-Fi)", "Quay Số Tự Động")
            ),
            onDial = { code -> RadioInfoLauncher.openDialerWithCode(context, code) },
            onCopy = { code -> copyToClipboard(context, code) }
        )

        // Samsung
        OemGuideCard(
            brandName = "Samsung (One UI)",
            badgeColor = tealPrimary,
            items = listOf(
                OemCodeItem("*#2263#", "Mở Service Mode chọn băng tần mạng (Band Selection)", "Quay Số"),
                OemCodeItem("*#0011#", "Xem chi tiết tín hiệu IMS, VoLTE & Thống kê sóng di động", "Quay Số")
            ),
            onDial = { code -> RadioInfoLauncher.openDialerWithCode(context, code) },
            onCopy = { code -> copyToClipboard(context, code) }
        )

        // OPPO / Realme / Vivo
        OemGuideCard(
            brandName = "Oppo / Realme / Vivo",
            badgeColor = orangeWarning,
            items = listOf(
                OemCodeItem("*#*#3646633#*#*", "MediaTek Engineer Mode (Mở cài đặt băng tần & IMS)", "Quay Số"),
                OemCodeItem("*#800#", "Menu Chẩn đoán & Log mạng di động", "Quay Số")
            ),
            onDial = { code -> RadioInfoLauncher.openDialerWithCode(context, code) },
            onCopy = { code -> copyToClipboard(context, code) }
        )

        // Pixel / Sony / Stock Android
        OemGuideCard(
            brandName = "Google Pixel / Sony / General Android",
            badgeColor = tealVariant,
            items = listOf(
                OemCodeItem("*#*#4636#*#*", "Mã mặc định mở Phone Information / RadioInfo", "Quay Số")
            ),
            onDial = { code -> RadioInfoLauncher.openDialerWithCode(context, code) },
            onCopy = { code -> copyToClipboard(context, code) }
        )
    }
}

/**
 * Draws one brand card with a header and one panel per item, in list order. An empty list still
 * shows the header and the 12 dp spacer. badgeColor is used twice: for the header dot and as the
 * container colour of every dial button in the card.
 */
@Composable
fun OemGuideCard(
    brandName: String,
    badgeColor: Color,
    items: List<OemCodeItem>,
    onDial: (String) -> Unit,
    onCopy: (String) -> Unit
) {
    // The border uses the same 16 dp rounded shape as the card itself, so the outline follows the
    // card's rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The 10 dp box is clipped with a 5 dp corner radius, which is half its side, so
                // the badge is drawn as a circle.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(badgeColor)
                )
                Text(
                    text = brandName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Each item gets its own panel. clip comes before background so the glass fill takes
            // the 12 dp rounded shape, and padding comes after it so the fill sits under the
            // padding.
            items.forEach { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(glassSurface)
                        .padding(12.dp)
                ) {
                    // SpaceBetween pushes the code text to the start and the button group to the
                    // end of the full-width row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = item.code,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.ExtraBold,
                            color = tealPrimary
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Both click lambdas close over the item of the current forEach pass,
                            // so each row reports its own code and not the last item's code.
                            IconButton(onClick = { onCopy(item.code) }) {
                                Icon(
                                    imageVector = Icons.Default.ContentCopy,
                                    contentDescription = "Copy",
                                    tint = textSecondary
                                )
                            }

                            // contentPadding is cut to 12 dp horizontally and 4 dp vertically.
                            // This keeps the button short enough to sit on the same row as the
                            // code.
                            Button(
                                onClick = { onDial(item.code) },
                                colors = ButtonDefaults.buttonColors(containerColor = badgeColor),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                            ) {
                                // contentDescription is null because the text label next to the
                                // icon already names the action.
                                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(item.actionName, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = item.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary
                    )
                }
                // This spacer also follows the last item, so the card ends with 8 dp of gap plus
                // the column's 16 dp bottom padding.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Copies text to the clipboard and confirms it to the user. The clipboard service is looked up
 * from the given Context and cast with as, and that cast throws if the lookup returns null.
 */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is the clip's label, not its content. Only text is placed on the
    // clipboard as plain text.
    val clip = ClipData.newPlainText("Mã USSD", text)
    // setPrimaryClip replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(clip)
    // The toast repeats the copied string. For example, copying "*#0011#" shows that exact code
    // after the Vietnamese prefix.
    Toast.makeText(context, "Đã sao chép: $text", Toast.LENGTH_SHORT).show()
}
