package com.tallerel.easytradegame.data.models.requests.push

import java.util.UUID

data class OpenProposalSubRequest(
    private val productId: Int,
    private val riskAmountAbc: Double
) {
    /**
     * Declared outside the constructor, so equals ignores it and every copy() gets a fresh UUID.
     */
    val requestId = UUID.randomUUID().toString()
}
