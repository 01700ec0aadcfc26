/*
 * Holds the single instrument symbol for a current spot subscription.
 */
package com.tallerel.easytradegame.data.models.requests.push

data class CurrentSpotSubRequest(
    private val instrumentSymbol: String
)
