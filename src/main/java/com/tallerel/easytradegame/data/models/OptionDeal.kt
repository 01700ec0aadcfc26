/*
 * Holds one option deal as an immutable, parcelable record: the opening snapshot, and nullable
 * close snapshot and profit fields, keyed by its deal id.
 */
package com.tallerel.easytradegame.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so every field type, including the nested state class,
 * must itself be parcelable.
 */
@Parcelize
data class OptionDeal(
        val optionDealId: Long,
        val productId: Int,

        val optionType: Byte,
        val orderType: Byte,
        val expirationUnixtimeMs: Long,

        val instrumentSymbol: String,
        val baseAmount: Double,
        val baseAmountUsd: Double,
        val nonBaseAmount: Double,
        val nonBaseAmountUsd: Double,
        val strike: Double,
        val openState: OptionDealState,

        val optionStatus: Byte,
        val isOpen: Boolean,
        val closeState: OptionDealState?,
        val profitAmount: Double?,
        val profitAmountUSD: Double?,
        val profitAmountAccBaseCurrency: Double?,
        val paybackSpotRate: Double,

        val openDealRequestId: String,

        val wonDealShareCreditUsd: Double?,
) : Parcelable, KeyOwner<Long> {
    /**
     * Deals with equal ids share a key even if other fields differ.
     */
    override fun key(): Long = optionDealId

    /**
     * One shape serves both the opening and the closing snapshot of a deal.
     */
    @Parcelize
    data class OptionDealState(
            val unixtimeMs: Long,
            val spotRate: Double,
            val premiumAmount: Double,
            val premiumAmountUSD: Double,
            val premiumAmountAccBaseCurrency: Double?,
    ): Parcelable
}
