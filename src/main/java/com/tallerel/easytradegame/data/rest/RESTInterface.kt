/*
 * Wraps a Retrofit `API` as the app's REST client. `signUser` obtains the session id, and most
 * other requests need it, so those `sessionId!!` calls must come after a successful sign-in. Each
 * call is enqueued through a `CallbackAdapter` that yields a `ResponseWrapper`. Results reach the
 * app through per-symbol spot LiveData, `productsLiveData` or caller callbacks. Failures go
 * through `processFailedRequest` or `postEventForSolving`: log-in error codes raise an `EventBus`
 * event and others are retried after a delay. `sessionIdListeners` let work wait until a session
 * id is set.
 */
package com.tallerel.easytradegame.data.rest

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.core.eventbus.DefaultLogInRequestedEvent
import com.tallerel.easytradegame.core.eventbus.ExtraLogInRequestedEvent
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.CloseProposal
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.OpenProposal
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.data.models.requests.rest.CloseDealRequest
import com.tallerel.easytradegame.data.models.requests.rest.DefaultRequest
import com.tallerel.easytradegame.data.models.requests.rest.GetLocalizationItemsRequest
import com.tallerel.easytradegame.data.models.requests.rest.GetSnapshotRequest
import com.tallerel.easytradegame.data.models.requests.rest.OpenDealRequest
import com.tallerel.easytradegame.data.models.requests.rest.RegisterFCMTokenRequest
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.data.models.requests.rest.SignUserRequest
import com.tallerel.easytradegame.data.models.responses.rest.CloseDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import com.tallerel.easytradegame.data.models.responses.rest.GetInviteCodeResponse
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.SignUserResponse
import com.tallerel.easytradegame.domain.DataSource
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import java.io.IOException

class RESTInterface(
    retrofit: Retrofit,
    private val eventBus: EventBus,
    private val gsonConverter: GsonConverter,
    private val appContext: Application,
    configRepositoryDelegate: Lazy<ConfigRepository>
) {

    /**
     * Resolved from the lazy delegate on first access, which happens only when `signUser` reads
     * `config.brokerGuid`.
     */
    private val configRepository by configRepositoryDelegate
    /**
     * The Retrofit service proxy is created once and shared by every request below.
     */
    private val api: API = retrofit.create(API::class.java)

    /**
     * Listeners fire only when the value changes to a different non-null id, so setting the same
     * id again or setting null notifies nobody. Listeners are not removed after running, so each
     * one runs again on every later new session id. They run synchronously on whichever thread
     * assigns the id.
     */
    var sessionId: String? = null
        internal set(value) {
            if (field != value) {
                field = value
                if (value != null) {
                    sessionIdListeners.forEach { it(value) }
                }
            }
        }
    /**
     * Hands out the same per-symbol LiveData that `requestSnapshot` posts to, so observers can
     * subscribe before any snapshot arrives.
     */
    val spotsSource: DataSource<String, List<Spot>> = object : DataSource<String, List<Spot>> {
        override fun get(key: String): MutableLiveData<List<Spot>> {
            return spotLiveData(key)
        }
    }
    /**
     * Keyed by instrument symbol, with entries created on demand by `spotLiveData` and never
     * removed.
     */
    private val spotLiveDataMap = mutableMapOf<String, MutableLiveData<List<Spot>>>()
    val productsLiveData: NullableLiveData<Set<Product>> = NullableLiveData()
    val sessionIdListeners: ArrayList<(sessionId: String) -> Unit> = ArrayList()

    /**
     * Each resolver rebuilds its call from the fields of the failed request, so a retry runs the
     * full request path again, including its own failure handling.
     */
    private val failedSnapshotRequestResolver =
        object : FailedRequestResolver<GetSnapshotRequest>(eventBus) {
            override fun resolve(request: GetSnapshotRequest) {
                requestSnapshot(request.instrumentSymbol, request.snapshotDurationSec, request.aggregationPeriodSec)
            }
        }
    private val failedProductsRequestResolver =
        object : FailedRequestResolver<DefaultRequest>(eventBus) {
            override fun resolve(request: DefaultRequest) {
                requestProducts()
            }
        }
    internal val failedRegisterFcmTokenRequestResolver =
        object : FailedRequestResolver<RegisterFCMTokenRequest>(eventBus) {
            override fun resolve(request: RegisterFCMTokenRequest) {
                registerFCMToken(request.fcmToken)
            }
        }
    private val failedRegisterSharingRequestResolver =
        object : FailedRequestResolver<RegisterSharingRequest>(eventBus) {
            override fun resolve(request: RegisterSharingRequest) {
                registerSharing(request.sharedEventType)
            }
        }

    /**
     * Throws if called before `sessionId` is set. On success each dictionary entry becomes a
     * `Spot` in the map's iteration order; for example, key "42" with value 1.5 becomes `Spot(42L,
     * 1.5f)`. A key that is not a valid long makes `toLong()` throw inside the callback.
     */
    fun requestSnapshot(symbol: String, duration: Int, aggregationPeriod: Int) {
        val request = GetSnapshotRequest(
            sessionId!!, symbol, duration, aggregationPeriod
        )
        api.getSnapshot(request).enqueue(CallbackAdapter(gsonConverter) { response ->
            if (response.isSuccessful) {
                val spots = spotLiveData(symbol)
                spots.postValue(response.body!!.chartPointDictionary.entries.map {
                    Spot(it.key.toLong(), it.value.toFloat())
                })
            } else
                processFailedRequest(request, response, failedSnapshotRequestResolver)
        })
    }

    /**
     * Copied to a local so the null check and the call use the same value. Without a session,
     * `doRequestProducts` is registered as a listener and then runs on every new session id, not
     * only the next one.
     */
    fun requestProducts() {
        val sessionId = sessionId
        if (sessionId != null) doRequestProducts(sessionId)
        else sessionIdListeners.add(::doRequestProducts)
    }


    private fun doRequestProducts(sessionId: String) {
        val request = DefaultRequest(sessionId)
        api.getProducts(request).enqueue(
            CallbackAdapter(gsonConverter) {
                // A successful response with a null body posts nothing. Duplicate product values
                // collapse into one entry of the set.
                if (it.isSuccessful) it.body?.let { getProductsResponse ->
                    productsLiveData.postValue(getProductsResponse.etgProducts.values.toSet())
                }
                else processFailedRequest(request, it, failedProductsRequestResolver)
            }
        )
    }

    fun openDeal(
        proposal: OpenProposal,
        spot: CurrentSpot,
        optionType: DealType,
        callback: (ResponseWrapper<OpenDealResponse>) -> Unit
    ) {
        // Only the two log-in error codes trigger an event here. The caller's callback always runs
        // afterwards with the raw wrapper, whether the call succeeded or failed, and no automatic
        // retry happens.
        api.openDeal(OpenDealRequest(sessionId!!, spot, proposal, optionType))
            .enqueue(
                CallbackAdapter(gsonConverter) {
                    if (!it.isSuccessful) postEventForSolving(it.errorCode())
                    callback(it)
                }
            )
    }

    fun closeDeal(
        proposal: CloseProposal,
        spot: CurrentSpot,
        callback: (ResponseWrapper<CloseDealResponse>) -> Unit
    ) {
        // Follows the same failure handling as `openDeal`.
        api.closeDeal(CloseDealRequest(sessionId!!, spot, proposal))
            .enqueue(
                CallbackAdapter(gsonConverter) {
                    if (!it.isSuccessful) postEventForSolving(it.errorCode())
                    callback(it)
                }
            )
    }

    /**
     * On success the session id is set first, which fires `sessionIdListeners`, and then the FCM
     * token is fetched and registered. `registerFCMToken` would return early if the id were still
     * null. With `silentOnly`, failures raise no log-in event. The callback does not wait for the
     * token registration.
     */
    fun signUser(
        googleServerAuthCode: String, inviteCode: String?, silentOnly: Boolean,
        callback: (ResponseWrapper<SignUserResponse>) -> Unit
    ) {
        api.signUser(
            SignUserRequest(configRepository.config.brokerGuid, googleServerAuthCode, inviteCode)
        ).enqueue(
            CallbackAdapter(gsonConverter) {
                if (it.isSuccessful) {
                    it.body?.also {
                        sessionId = it.sessionId
                    }

                    FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener(OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                            val token = instanceIdResult.token
                            registerFCMToken(token)
                        })

                } else if (!silentOnly) postEventForSolving(it.errorCode())
                callback(it)
            }
        )
    }

    /**
     * Blocks the calling thread with `execute()`, so it must not run on the main thread. An
     * `IOException` becomes an error wrapper instead of propagating. Unlike the async overload, it
     * sends no invite code, posts no events and does not register an FCM token.
     */
    fun signUser(googleServerAuthCode: String): ResponseWrapper<SignUserResponse> =
        try {
            val response = api.signUser(SignUserRequest(configRepository.config.brokerGuid, googleServerAuthCode))
                .execute()
            ResponseWrapper(gsonConverter, response)
                .also {
                    if (it.isSuccessful)
                        it.body?.let { body -> sessionId = body.sessionId }
                }
        } catch (throwable: IOException) {
            ResponseWrapper<SignUserResponse>(throwable)
        }

    fun getInviteCode(callback: (ResponseWrapper<GetInviteCodeResponse>) -> Unit) {
        // The failure handling here is the same as in `openDeal`.
        api.getInviteCode(DefaultRequest(sessionId!!))
            .enqueue(
                CallbackAdapter(gsonConverter) {
                    if (!it.isSuccessful) postEventForSolving(it.errorCode())
                    callback(it)
                }
            )
    }

    fun registerFCMToken(token: String) {
        // Silently does nothing without a session. Because the early return happens before any
        // request is built, nothing is stored for retry either.
        val sessionId = sessionId ?: return
        val request = RegisterFCMTokenRequest(
            sessionId, token, LocalizationRepository.getLocalizationCulture(appContext)
        )
        api.registerFCMToken(request).enqueue(
            CallbackAdapter(gsonConverter) {
                if (!it.isSuccessful) processFailedRequest(
                    request,
                    it,
                    failedRegisterFcmTokenRequestResolver
                )
            }
        )
    }

    fun registerSharing(eventType: RegisterSharingRequest.SharedEventType) {
        // Unlike `registerFCMToken`, this throws when no session exists.
        val request = RegisterSharingRequest(sessionId!!, eventType)
        api.registerSharing(request).enqueue(
            CallbackAdapter(gsonConverter) {
                if (!it.isSuccessful) processFailedRequest(
                    request,
                    it,
                    failedRegisterSharingRequestResolver
                )
            }
        )
    }

    /**
     * Failed responses are dropped, and the callback never runs for them.
     */
    fun getLocalizationItems(
        culture: String,
        callback: (ResponseWrapper<HashMap<String, String>>) -> Unit
    ) {
        val request = GetLocalizationItemsRequest(culture)
        api.getLocalizationItems(request).enqueue(CallbackAdapter(gsonConverter) {
            if (it.isSuccessful) {
                callback(it)
            }
        })
    }

    /**
     * `getOrPut` creates a `NullableLiveData` the first time a symbol is seen and returns that
     * same instance for every later request.
     */
    private fun spotLiveData(symbol: String) = spotLiveDataMap.getOrPut(symbol) {
        NullableLiveData()
    }

    // Requests failing with a log-in error code are stored until log-in; any other failure is retried after
    // RETRY_DELAY_MS
    internal fun <Request> processFailedRequest(
        request: Request,
        response: ResponseWrapper<*>,
        resolver: FailedRequestResolver<Request>
    ) {
        // For example, `CODE_SESSION_EXPIRED` passes the request to `storeRequestThatNeedForLogIn`
        // and posts a `DefaultLogInRequestedEvent`. Any other code, including null, schedules
        // `resolve` on the main looper after 5000 ms. The retry reenters this method when it
        // fails, so a request that keeps failing is retried every 5 s with no limit.
        when (response.errorCode()) {
            ErrorResponse.Error.CODE_SESSION_EXPIRED,
            ErrorResponse.Error.CODE_OFFLINE_ACCESS_NOT_AUTHORIZED -> {
                resolver.storeRequestThatNeedForLogIn(request)
                postEventForSolving(response.errorCode())
            }
            else -> Handler(Looper.getMainLooper()).postDelayed({ resolver.resolve(request) }, RETRY_DELAY_MS)
        }
    }

    /**
     * Null and every other code post nothing, so callers can pass `errorCode()` without checking
     * it first.
     */
    internal fun postEventForSolving(errorCode: Int?) {
        when (errorCode) {
            ErrorResponse.Error.CODE_SESSION_EXPIRED
            -> eventBus.post(DefaultLogInRequestedEvent())
            ErrorResponse.Error.CODE_OFFLINE_ACCESS_NOT_AUTHORIZED
            -> eventBus.post(ExtraLogInRequestedEvent())
        }
    }

    companion object {
        /**
         * Milliseconds to wait before re-issuing a request that failed with a non-log-in error.
         */
        private const val RETRY_DELAY_MS = 5000L
    }
}
