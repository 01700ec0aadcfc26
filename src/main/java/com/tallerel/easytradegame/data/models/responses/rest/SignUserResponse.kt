/*
 * Carries a session id plus a flag marking a new registration.
 */
package com.tallerel.easytradegame.data.models.responses.rest

data class SignUserResponse(
    val sessionId:String,
    val isNewRegistration:Boolean
)
