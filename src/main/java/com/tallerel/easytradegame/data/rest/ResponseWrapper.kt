/*
 * Turns either a Retrofit response or a transport failure into one result. The first constructor
 * keeps the body on a 2xx status and otherwise tries to parse the error body as an ErrorResponse,
 * while the second records the throwable. Callers check isSuccessful, then read body or
 * errorMessage and errorCode.
 */
package com.tallerel.easytradegame.data.rest

import com.google.gson.reflect.TypeToken
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import retrofit2.Response

class ResponseWrapper<T> {
    private var clientError: Throwable? = null
    private var serverError: ErrorResponse.Error? = null
    var response: Response<T>? = null
        private set
    private val code: Int
    var body: T? = null
        private set
    var throwable: Throwable? = null
        private set

    constructor(gsonConverter: GsonConverter, response: Response<T>) {
        this.response = response
        code = response.code()
        if (response.isSuccessful) {
            body = response.body()
        } else {
            response.errorBody()?.apply {
                try {
                    val serverResponse: ErrorResponse = gsonConverter.gson
                            .fromJson(string(), object : TypeToken<ErrorResponse>() {}.type)
                    serverError = serverResponse.error
                } catch (e: Exception) {
                    clientError = e
                }
            }
        }
    }

    constructor(throwable: Throwable) {
        this.throwable = throwable
        // A transport failure has no HTTP status. Using -1 keeps isSuccessful false.
        code = CODE_NETWORK_ERROR
        clientError = throwable
    }

    val isSuccessful get() = code in 200..299

    /**
     * A client error's message, or its toString when the message is null, wins; the server's
     * message is used only when there is no client error.
     */
    fun errorMessage() =
            with(clientError?.message ?: clientError?.toString()) {
                takeIf { it != null } ?: serverError?.errorMessage
            }

    fun errorCode() = serverError?.errorCode

    companion object {
        private const val CODE_NETWORK_ERROR = -1
    }
}
