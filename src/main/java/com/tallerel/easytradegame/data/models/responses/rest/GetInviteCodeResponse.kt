/*
 * Holds the single invite code string returned by the server.
 */
package com.tallerel.easytradegame.data.models.responses.rest

data class GetInviteCodeResponse(
        val inviteCode: String
)
