/*
 * Selects which extra fields getSignInOptions asks the sign-in to return.
 */
package com.tallerel.easytradegame.core.google.signin

enum class SignInRequestOptions {
    ID,
    PROFILE,
    EMAIL,
    SERVER_AUTH_CODE
}
