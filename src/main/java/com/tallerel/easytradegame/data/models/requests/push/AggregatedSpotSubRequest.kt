/*
 * Holds an instrument symbol and aggregation period in seconds for an aggregated spot
 * subscription.
 */
package com.tallerel.easytradegame.data.models.requests.push

data class AggregatedSpotSubRequest(
    private val instrumentSymbol: String,
    private val aggregationPeriodSec: Int
)
