/*
 * Wraps a single OptionDeal that arrives as a pushed update.
 */
package com.tallerel.easytradegame.data.models.responses.push

import com.tallerel.easytradegame.data.models.OptionDeal

data class UpdateDealResponse(
        val etgOptionDeal: OptionDeal
)
