/*
 * Groups per-SIM details with SIM count, default data carrier and overall network type.
 */
package com.selsavel.voltenetwork.utils

data class SystemNetworkStatus(
    val simCount: Int,
    val activeSimList: List<SimInfoDetails>,
    val defaultDataSimCarrier: String,
    val overallNetworkType: String
)
