/*
 * Sends a session id with the kind of event the user shared.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class RegisterSharingRequest(
        private val sessionId: String,
        val sharedEventType: SharedEventType
) {
    enum class SharedEventType {
        LOW_BALANCE,
        DEAL_WON
    }
}
