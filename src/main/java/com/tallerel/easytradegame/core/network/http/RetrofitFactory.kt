/*
 * Builds the Retrofit client for the REST backend. Each request first gets the shared headers,
 * then passes through SignInInterceptor, which renews an expired session and retries the request.
 * After that it goes through header-level logging, and because the logger sits after
 * SignInInterceptor, a retried request is logged as well. Bodies are converted with the app's Gson
 * instance, and callbacks run on the given executor. The RESTInterface is handed over as a Lazy
 * and is resolved only when the interceptor first uses it.
 */
package com.tallerel.easytradegame.core.network.http

import android.annotation.SuppressLint
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.core.logging.EntryImpl
import com.tallerel.easytradegame.core.logging.Logger
import com.tallerel.easytradegame.data.rest.RESTInterface
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each provider runs on every request, so Accept-Language follows the default locale at that
 * moment, not the one at startup.
 */
@SuppressLint("ConstantLocale")
internal val HEADER_PROVIDERS =
    hashMapOf(
        "Content-Type" to { "application/json" },
        "Accept-Language" to { Locale.getDefault().language }
    )

/**
 * Three minutes: 3 * 60 * 1000 = 180000 ms, used for the connect, read and write timeouts.
 */
private const val TIMEOUT = 3 * 60 * 1000L

fun createRetrofit(
    gsonConverter: GsonConverter,
    signInClient: GoogleSignInClient,
    restInterfaceDelegate: Lazy<RESTInterface>,
    executor: Executor,
    logger: Logger<EntryImpl>,
    baseUrl: String
) =
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val requestBuilder = chain.request().newBuilder()
                    // header() replaces any existing value, so these headers override ones that a
                    // call set itself.
                    HEADER_PROVIDERS.forEach { (key, provider) ->
                        requestBuilder.header(key, provider())
                    }

                    chain.proceed(requestBuilder.build())
                }
                .addInterceptor(SignInInterceptor(gsonConverter, signInClient, restInterfaceDelegate))
                .addInterceptor(HttpLoggingInterceptor { message -> logger.log(EntryImpl(message)) }
                    .apply {
                        // Bodies carry session ids and auth codes, so they are not logged
                        setLevel(HttpLoggingInterceptor.Level.HEADERS)
                    })
                // Set timeout (in milliseconds) for establishing connections, writing requests and
                // reading responses
                .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .build()
        )
        .callbackExecutor(executor)
        .addConverterFactory(GsonConverterFactory.create(gsonConverter.gson))
        .build()
