/*
 * Groups several single-deal update wrappers into one pushed list.
 */
package com.tallerel.easytradegame.data.models.responses.push

data class UpdateDealsResponse(
        val positionList: List<UpdateDealResponse>
)
