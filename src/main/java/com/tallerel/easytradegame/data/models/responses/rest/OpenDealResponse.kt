/*
 * Bundles the opened OptionDeal with its transaction id, updated balance, response time and deal
 * count.
 */
package com.tallerel.easytradegame.data.models.responses.rest

import com.tallerel.easytradegame.data.models.OptionDeal

data class OpenDealResponse(
    val openedEtgDeal: OptionDeal,
    val transactionId:Long,
    val updatedBalance:Double,
    val responseTime:Long,
    val dealCount:Long
)
