/*
 * Describes a proposal tied to a spot quote by currentSpotId; its key is requestId, not
 * openProposalId, so proposals sharing a requestId share a key.
 */
package com.tallerel.easytradegame.data.models

data class OpenProposal(
    val requestId: String,
    val openProposalId: String,
    val currentSpotId: String,
    val durationSec: Int,
    val etgProductId: Int,
    val isTradingActive: Boolean,
    val baseAmount: Double,
    val basePricePips: Double,
    val riskAmountAbc: Double,
    val riskAmountNonBase: Double,
    val conversionSpotRate: Double,
    val openProposalHash: String
) : KeyOwner<String> {
    override fun key(): String {
        return requestId
    }
}
