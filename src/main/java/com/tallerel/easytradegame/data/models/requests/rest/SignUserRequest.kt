/*
 * Sign-in payload; inviteCode defaults to null when the caller omits it.
 */
package com.tallerel.easytradegame.data.models.requests.rest

data class SignUserRequest(
        private val brokerGuid: String,
        private val googleServerAuthCode: String,
        private val inviteCode: String? = null)
