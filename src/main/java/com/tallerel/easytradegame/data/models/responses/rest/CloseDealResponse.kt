/*
 * Returns the closed deal with its transaction id, resulting balance and response time.
 */
package com.tallerel.easytradegame.data.models.responses.rest

import com.tallerel.easytradegame.data.models.OptionDeal

data class CloseDealResponse(
        val closedEtgDeal: OptionDeal,
        val transactionId: Long,
        val balance: Double,
        val responseTime: Long
)
