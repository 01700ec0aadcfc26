/*
 * Holds a product id, a risk amount and a request id for one proposal subscription.
 */
package com.tallerel.easytradegame.data.models.requests.push

import java.util.UUID

data class OpenProposalSubRequest(
    private val productId: Int,
    private val riskAmountAbc: Double,
    val requestId: String = UUID.randomUUID().toString()
)
