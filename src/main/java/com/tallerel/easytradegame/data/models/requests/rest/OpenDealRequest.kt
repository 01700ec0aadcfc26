/*
 * Bundles a session id, the current spot, an open trade proposal and the deal type into one
 * request to open a deal.
 */
package com.tallerel.easytradegame.data.models.requests.rest

import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.OpenProposal

data class OpenDealRequest(
    private val sessionId: String,
    private val currentSpot: CurrentSpot,
    private val etgOpenTradeProposal: OpenProposal,
    private val optionType: DealType
)
