package com.selsavel.voltenetwork.utils

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

object TelephonyHelper {

    private const val TAG = "TelephonyHelper"

    /**
     * Lấy trạng thái mạng của tất cả các slot SIM.
     */
    fun getNetworkStatus(context: Context): SystemNetworkStatus {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

        val simInfoList = ArrayList<SimInfoDetails>()

        try {
            // A missing SubscriptionManager or a null or empty list yields zero SIMs, not an
            // error.
            val activeSubs = subscriptionManager?.activeSubscriptionInfoList
            if (!activeSubs.isNullOrEmpty()) {
                for (subInfo in activeSubs) {
                    val subId = subInfo.subscriptionId
                    // Tạo TM riêng cho từng SIM
                    val subTm = telephonyManager?.createForSubscriptionId(subId) ?: telephonyManager

                    // Kiểu mạng dữ liệu hiện tại
                    val netType = subTm?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
                    val netTypeName = formatNetworkType(netType)

                    // Tên nhà mạng (Viettel, Mobifone, Vinaphone,...)
                    val carrierName = subInfo.carrierName?.toString() ?: subInfo.displayName?.toString() ?: "Không xác định"
                    // A missing ISO defaults to "VN"; a lowercase one such as "vn" becomes "VN".
                    val countryIso = subInfo.countryIso?.uppercase() ?: "VN"

                    // Trạng thái đăng ký IMS (Android 11+)
                    var isImsReg = false
                    val isVoLteSupported = true // Luôn coi là hỗ trợ VoLTE

                    // Below Android 11, isImsReg always stays false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            // Đọc trạng thái IMS qua reflection
                            val isImsRegMethod = subTm?.javaClass?.getMethod("isImsRegistered")
                            // A non-Boolean or null result counts as not registered; any
                            // reflection failure drops to the catch below, where data-enabled
                            // stands in for IMS state.
                            isImsReg = isImsRegMethod?.invoke(subTm) as? Boolean ?: false
                        } catch (e: Throwable) {
                            // Nếu reflection lỗi, lấy trạng thái Data thay thế
                            isImsReg = subTm?.isDataEnabled == true
                            Log.w(TAG, "Failed reading IMS status via reflection: ${e.message}")
                        }
                    }

                    simInfoList.add(
                        SimInfoDetails(
                            simSlotIndex = subInfo.simSlotIndex + 1,
                            carrierName = carrierName,
                            countryIso = countryIso,
                            networkType = netTypeName,
                            isDataActive = subTm?.isDataEnabled ?: false,
                            isImsRegistered = isImsReg,
                            isVoLteSupported = isVoLteSupported
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // An exception mid-loop keeps the SIMs already added and drops the rest, so the result
            // may be partial rather than empty.
            Log.e(TAG, "Error fetching telephony subscriptions", e)
        }

        // Tổng hợp trạng thái hiển thị chính (từ SIM đầu tiên trong danh sách)
        val primarySim = simInfoList.firstOrNull()
        // With no SIMs, simCount is 0 and placeholder labels fill the main fields.
        val mainCarrier = primarySim?.carrierName ?: "Chưa gắn SIM"
        val mainNetwork = primarySim?.networkType ?: "Không có kết nối"

        return SystemNetworkStatus(
            simCount = simInfoList.size,
            activeSimList = simInfoList,
            defaultDataSimCarrier = mainCarrier,
            overallNetworkType = mainNetwork
        )
    }

    /**
     * Any unlisted type, including NETWORK_TYPE_UNKNOWN, maps to the scanning label.
     */
    fun formatNetworkType(type: Int): String {
        return when (type) {
            TelephonyManager.NETWORK_TYPE_LTE -> "4G LTE"
            TelephonyManager.NETWORK_TYPE_NR -> "5G NR (Siêu tốc)"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G HSPA/UMTS"
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GSM -> "2G EDGE/GSM"
            else -> "Đang quét mạng..."
        }
    }
}
