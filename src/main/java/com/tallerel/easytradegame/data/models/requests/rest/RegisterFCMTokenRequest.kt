/*
 * Pairs a session id with an FCM token and culture for registering that token.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class RegisterFCMTokenRequest(
    private val sessionId: String,
    val fcmToken: String,
    val culture: String
)
