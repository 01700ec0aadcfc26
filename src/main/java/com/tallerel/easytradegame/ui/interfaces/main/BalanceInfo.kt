/*
 * Pairs the account balance with its profit-or-loss figure.
 */
package com.tallerel.easytradegame.ui.interfaces.main

data class BalanceInfo(
    val balance: Double,
    val profitLoss: Double
)
