/*
 * Holds a proposal to close an option deal, with payout and profit amounts in NonBase and Abc
 * forms, keyed by the deal id.
 */
package com.tallerel.easytradegame.data.models

data class CloseProposal(
    val closeProposalId: String,
    val currentSpotId: String,
    val etgOptionDealId: Long,
    val conversionSpotRate: Double,
    val payoutAmountNonBase: Double,
    val payoutAmountAbc: Double,
    val profitAmountNonBase: Double,
    val profitAmountAbc: Double,
    val closeProposalHash: String,
) : KeyOwner<Long> {
    /**
     * The key is the deal id rather than closeProposalId, so proposals for the same deal share one
     * key.
     */
    override fun key(): Long {
        return etgOptionDealId
    }
}
