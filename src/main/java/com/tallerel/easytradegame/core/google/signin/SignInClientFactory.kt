/*
 * Builds Google sign-in options on top of the default games sign-in configuration and turns them
 * into a sign-in client. createSignInClient always asks for a server auth code, profile and email.
 */
package com.tallerel.easytradegame.core.google.signin

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.tallerel.easytradegame.domain.config.ConfigRepository

/**
 * Only membership in the vararg is checked, so duplicates add nothing, and an empty list leaves
 * the games defaults unchanged.
 */
fun getSignInOptions(
    configRepository: ConfigRepository,
    forceCodeForRefreshToken: Boolean,
    vararg requestOptions: SignInRequestOptions
): GoogleSignInOptions =
    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).apply {
        if (SignInRequestOptions.ID in requestOptions) requestId()
        if (SignInRequestOptions.PROFILE in requestOptions) requestProfile()
        if (SignInRequestOptions.EMAIL in requestOptions) requestEmail()
        // The server client id is read from the config on each call, and forceCodeForRefreshToken
        // goes straight to the builder.
        if (SignInRequestOptions.SERVER_AUTH_CODE in requestOptions) requestServerAuthCode(
            configRepository.config.serverClientId,
            forceCodeForRefreshToken
        )
    }.build()

fun createSignInClient(
    context: Context,
    configRepository: ConfigRepository,
    forceCodeForRefreshToken: Boolean
) : GoogleSignInClient =
    GoogleSignIn.getClient(
        context,
        getSignInOptions(
            configRepository,
            forceCodeForRefreshToken,
            SignInRequestOptions.SERVER_AUTH_CODE,
            SignInRequestOptions.PROFILE,
            SignInRequestOptions.EMAIL
        )
    )
