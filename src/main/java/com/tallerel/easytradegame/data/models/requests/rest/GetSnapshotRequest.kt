/*
 * Asks for an instrument snapshot over a duration, aggregated by a period, both in seconds.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class GetSnapshotRequest(
    private val sessionId: String,
    val instrumentSymbol: String,
    val snapshotDurationSec: Int,
    val aggregationPeriodSec: Int
)
