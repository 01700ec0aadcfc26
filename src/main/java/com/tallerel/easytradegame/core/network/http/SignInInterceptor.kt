package com.tallerel.easytradegame.core.network.http

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import java.nio.charset.Charset
import java.util.concurrent.ExecutionException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Interceptor which tries to call sign in with silent sign in when a request fails because of an
 * invalid token
 */
class SignInInterceptor(
    private val gsonConverter: GsonConverter,
    private val signInClient: GoogleSignInClient,
    restInterfaceDelegate: Lazy<RESTInterface>
) :
    Interceptor {

    /**
     * Resolved on first use, so the interface need not exist when this interceptor is built.
     */
    private val restInterface by restInterfaceDelegate 

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        if (response.code() == 401) {
            response.body()?.also { responseBody ->
                // Check if invalid token; the body is read from a copy so it stays readable
                val source = responseBody.source()
                // Buffers the whole body; reading a clone leaves the original readable if the 401
                // is returned unchanged.
                source.request(Long.MAX_VALUE)
                val fullContentString = source.buffer().clone().readString(Charset.forName("UTF-8"))

                gsonConverter.gson.fromJson<ErrorResponse>(
                    fullContentString,
                    object : TypeToken<ErrorResponse>() {}.type
                )
                    // An empty body parses to null
                    ?.error
                    ?.errorCode?.also { errorCode ->

                        if (errorCode == ErrorResponse.Error.CODE_SESSION_EXPIRED) {
                            // Tasks.await blocks this OkHttp thread until silent sign-in finishes;
                            // if the task fails, the original 401 is returned.
                            try {
                                // Do silent sign in
                                val credentials = restInterface.signUser(
                                    Tasks.await(signInClient.silentSignIn())
                                        .serverAuthCode!!
                                )

                                // The 401 is replaced either way, so it is closed first. On a failed
                                // sign-in its raw response replaces it (with its error written back:
                                // Retrofit strips a raw body); without one, its throwable is rethrown.
                                response.close()
                                response = if (!credentials.isSuccessful) {
                                    credentials.response?.raw()?.newBuilder()?.body(ResponseBody.create(MEDIA_TYPE, gsonConverter.gson.toJson(
                                        ErrorResponse(ErrorResponse.Error(credentials.errorMessage() ?: "", 0, credentials.errorCode(), null)))))
                                        ?.build() ?: throw credentials.throwable!!
                                } else {
                                    // Retry the request and use update sessionId
                                    val sessionId = credentials.body!!.sessionId
                                    // The retry assumes the original body is a JSON object; its
                                    // sessionId member is overwritten with the new one.
                                    val requestBody =
                                        JsonParser().parse(requestBodyToString(request.body()!!))
                                            .asJsonObject
                                    requestBody.addProperty(FIELD_NAME_SESSION_ID, sessionId)

                                    // The retry is always sent as a POST with a JSON body,
                                    // whatever the original method was.
                                    chain.proceed(
                                        request.newBuilder()
                                            .post(RequestBody.create(MEDIA_TYPE, requestBody.toString()))
                                            .build()
                                    )
                                }
                            } catch (ignored: ExecutionException) {
                                // Do nothing
                            }

                        }
                    }
            }
        }
        return response
    }

    /**
     * Serializes the body into memory and decodes it as UTF-8.
     */
    private fun requestBodyToString(requestBody: RequestBody): String {
        val buffer = Buffer()
        requestBody.writeTo(buffer)
        return buffer.readUtf8()
    }

    companion object {

        private const val FIELD_NAME_SESSION_ID = "sessionId"
        private val MEDIA_TYPE = MediaType.parse("application/json")
    }
}
