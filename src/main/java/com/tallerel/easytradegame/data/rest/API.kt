/*
 * Declares the Retrofit endpoints of the REST service. Each method sends its request object as the
 * POST body to a path relative to the Retrofit base URL and returns an unexecuted Call, which
 * callers run with enqueue or execute. The Retrofit converter turns each reply into the named
 * response model, except where the return type is a map or a raw body.
 */
package com.tallerel.easytradegame.data.rest

import com.tallerel.easytradegame.data.models.requests.rest.CloseDealRequest
import com.tallerel.easytradegame.data.models.requests.rest.DefaultRequest
import com.tallerel.easytradegame.data.models.requests.rest.GetLocalizationItemsRequest
import com.tallerel.easytradegame.data.models.requests.rest.GetSnapshotRequest
import com.tallerel.easytradegame.data.models.requests.rest.OpenDealRequest
import com.tallerel.easytradegame.data.models.requests.rest.RegisterFCMTokenRequest
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.data.models.requests.rest.SignUserRequest
import com.tallerel.easytradegame.data.models.responses.rest.CloseDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.GetInviteCodeResponse
import com.tallerel.easytradegame.data.models.responses.rest.GetProductsResponse
import com.tallerel.easytradegame.data.models.responses.rest.GetSnapshotResponse
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.SignUserResponse
import java.util.HashMap
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface API {

    /**
     * Takes the same DefaultRequest body as getProducts.
     */
    @POST("EtgRegisterUserInvite")
    fun getInviteCode(@Body request: DefaultRequest): Call<GetInviteCodeResponse>

    @POST("EtgOpenOptionDeal")
    fun openDeal(@Body request: OpenDealRequest): Call<OpenDealResponse>

    @POST("EtgCloseOptionDeal")
    fun closeDeal(@Body request: CloseDealRequest): Call<CloseDealResponse>

    /**
     * @return list of available products
     */
    @POST("GetEtgProducts")
    fun getProducts(@Body request: DefaultRequest): Call<GetProductsResponse>

    @POST("SignUser")
    fun signUser(@Body request: SignUserRequest): Call<SignUserResponse>

    @POST("GetProductChartSnapshot")
    fun getSnapshot(@Body request: GetSnapshotRequest): Call<GetSnapshotResponse>

    /**
     * The reply is read as a flat map from string keys to string values rather than as a response
     * model.
     */
    @POST("GetLocalizationItems")
    fun getLocalizationItems(@Body request: GetLocalizationItemsRequest): Call<HashMap<String, String>>

    /**
     * Returns the raw ResponseBody, so no response model is parsed; OkHttp requires such a body to
     * be closed after use. registerSharing below works the same way.
     */
    @POST("RegisterFcmToken")
    fun registerFCMToken(@Body request: RegisterFCMTokenRequest): Call<ResponseBody>

    @POST("AppSharedEvent")
    fun registerSharing(@Body request: RegisterSharingRequest): Call<ResponseBody>
}
