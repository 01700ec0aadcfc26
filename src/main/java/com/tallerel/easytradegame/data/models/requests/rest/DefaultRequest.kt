/*
 * Wraps only a session id, for requests that need nothing else.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class DefaultRequest(
    private val sessionId: String
)
