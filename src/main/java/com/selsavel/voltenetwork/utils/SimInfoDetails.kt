/*
 * Immutable per-SIM snapshot: slot, carrier, country, network type, and data, IMS and VoLTE flags.
 */
package com.selsavel.voltenetwork.utils

data class SimInfoDetails(
    val simSlotIndex: Int,
    val carrierName: String,
    val countryIso: String,
    val networkType: String,
    val isDataActive: Boolean,
    val isImsRegistered: Boolean,
    val isVoLteSupported: Boolean
)
