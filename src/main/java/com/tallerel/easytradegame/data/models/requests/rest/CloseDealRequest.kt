/*
 * Bundles a session id, the current spot and a close proposal into one request to close a deal.
 */
package com.tallerel.easytradegame.data.models.requests.rest

import com.tallerel.easytradegame.data.models.CloseProposal
import com.tallerel.easytradegame.data.models.CurrentSpot

data class CloseDealRequest(
    private val sessionId: String,
    private val currentSpot: CurrentSpot,
    private val etgCloseTradeProposal: CloseProposal
)
