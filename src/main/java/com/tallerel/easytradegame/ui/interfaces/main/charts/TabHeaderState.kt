/*
 * Immutable, non-null tab header values: a product name, a DealType from the data models, and a
 * payout.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

import com.tallerel.easytradegame.data.models.DealType

data class TabHeaderState(
        val productName: String,
        val dealType: DealType,
        val payout: Double
)
