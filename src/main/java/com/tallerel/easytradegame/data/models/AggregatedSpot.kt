/*
 * Holds the aggregated spot rate for one instrument over a period, keyed by instrument symbol.
 */
package com.tallerel.easytradegame.data.models

data class AggregatedSpot(
    val instrumentSymbol: String,
    val unixtimeMs: Long,
    val aggregatedSpotRate: Double,
    val aggregationPeriodSec: Int,
) : KeyOwner<String> {
    /**
     * Entries for the same symbol share a key, whatever their timestamp or period.
     */
    override fun key(): String {
        return instrumentSymbol
    }
}
