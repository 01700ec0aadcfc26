/*
 * Bundles the current balance with the status's low-balance details.
 */
package com.tallerel.easytradegame.ui.interfaces.main

import com.tallerel.easytradegame.data.models.UserStatus

data class LowBalanceInfo(
    val balance: Double,
    val lowBalanceInfo: UserStatus.LowBalance
)
