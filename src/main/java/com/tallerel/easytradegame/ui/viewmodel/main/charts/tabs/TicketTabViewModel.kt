/*
 * Exposes the state of one product's trade ticket as LiveData, plus the actions that open call and
 * put deals. The selected product and risk form a key; the key selects a proposal stream from
 * OpenDealArgsRepository, and deal size, current spot, duration and button states are derived from
 * that stream. The product alone selects spot history and the number format used for rates. A task
 * on the background executor compares proposal ids between ticks to flag a closed market and to
 * ask for a proposal reset. clear() must be called to stop that task.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.OpenProposal
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams
import java.text.DecimalFormat
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TicketTabViewModel(
    sourceProductLiveData: LiveData<Product?>,
    risk: Double?,
    openDealArgsRepository: OpenDealArgsRepository,
    spotsRepository: SpotsRepository,
    configRepository: ConfigRepository,
    restInterface: RESTInterface,
    backgroundExecutor: ScheduledExecutorService
) : ContentTabViewModel() {

    /**
     * Kept for openCallDeal and openPutDeal, which run after init.
     */
    private val restInterface: RESTInterface
    /**
     * A var so changeProduct can detach the current source from productLiveData before attaching a
     * new one.
     */
    private var sourceProductLiveData: LiveData<Product?>

    // livedata
    internal val productLiveData: NullableLiveData<Product>
    private val productNameLiveData: LiveData<String>
    internal val riskLiveData: NullableLiveData<Double>
    /**
     * Posted by the market-closed task when proposals have stopped changing, so observers can call
     * resetProposals.
     */
    private val resetRequiredLiveData = NullableLiveData<Any>()
    /**
     * Any new object posted here makes the key mediator call openDealArgsRepository.reset for the
     * current product and risk.
     */
    private val resetLiveData = NullableLiveData<Any>()
    val openDealArgsLiveData: LiveData<Pair<OpenProposal, CurrentSpot>>
    internal val dealSizeValueLiveData: LiveData<Double?>
    internal val dealSizeCurrencyLiveData: LiveData<String?>
    private val dealSizeLiveData: LiveData<DealSizeParams>
    private val spotsLiveData: LiveData<Set<Spot>>
    internal val spotsFormatLiveData: LiveData<DecimalFormat>
    private val currentSpotLiveData: LiveData<String>
    val durationLiveData: LiveData<Int>
    internal val isWaitingForCallResponseLiveData: MutableLiveData<Boolean> = MutableLiveData()
    internal val isWaitingForPutResponseLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val upButtonStateLiveData: LiveData<ButtonState>
    val downButtonStateLiveData: LiveData<ButtonState>
    /**
     * Set to false whenever a non-null proposal arrives, and overwritten by the monitor task on
     * every tick.
     */
    private val marketClosedLiveData: MutableLiveData<Boolean>

    /**
     * The proposal id and spot id joined as text on the previous monitor tick, or null before the
     * first tick; it is read and written only inside the scheduled task.
     */
    private var lastProposalIds: String? = null
    private val marketClosedMonitor: ScheduledFuture<*>

    override fun productLiveData(): NullableLiveData<Product> {
        return productLiveData
    }

    override fun productNameLiveData(): LiveData<String> {
        return productNameLiveData
    }

    override fun riskLiveData(): NullableLiveData<Double> {
        return riskLiveData
    }

    override fun dealSizeLiveData(): LiveData<DealSizeParams> {
        return dealSizeLiveData
    }

    override fun spotsLiveData(): LiveData<Set<Spot>> {
        return spotsLiveData
    }

    override fun currentSpotLiveData(): LiveData<String> {
        return currentSpotLiveData
    }

    override fun spotsFormatLiveData(): LiveData<DecimalFormat> {
        return spotsFormatLiveData
    }

    override fun marketClosedLiveData(): MutableLiveData<Boolean> {
        return marketClosedLiveData
    }

    override fun proposalsResetRequiredLiveData(): NullableLiveData<Any> {
        return resetRequiredLiveData
    }

    override fun resetProposals() {
        resetLiveData.postValue(Any())
    }

    override fun clear() {
        // Passing false lets a tick that is already running finish instead of interrupting it.
        marketClosedMonitor.cancel(false)
    }

    /**
     * public api
     */

    init {
        this.restInterface = restInterface
        this.sourceProductLiveData = sourceProductLiveData

        // product
        productLiveData = NullableLiveData<Product>().apply {
            // Forwards every product from the source, including null; changeProduct swaps this
            // source later.
            addSource(this@TicketTabViewModel.sourceProductLiveData) {
                value = it
            }
        }

        // product name
        productNameLiveData = Transformations.map(this.productLiveData) { it?.productName }

        // risk
        riskLiveData = NullableLiveData<Double>().apply {
            // The starting risk is set before the product source is attached, so the first product
            // can clamp it rather than replace it.
            value = risk

            addSource(productLiveData) {
                chooseRiskOfNewProduct(this, it)
            }
        }

        // key for opened proposals
        val openDealArgsRepositoryKey =
            NullableLiveData<Pair<Product, Double>>().apply {
                addSource(productLiveData) {
                    // Product and risk changes each rebuild the key from both current values,
                    // which gives null until both are known.
                    this.value = generateOpenDealArgsRepositoryKey(it, riskLiveData.value)
                }

                addSource(riskLiveData) {
                    this.value = generateOpenDealArgsRepositoryKey(productLiveData.value, it)
                }

                // A reset re-emits the current key and then calls openDealArgsRepository.reset
                // with it, but only when both product and risk are set.
                addSource(resetLiveData) {
                    this.value =
                        generateOpenDealArgsRepositoryKey(productLiveData.value, riskLiveData.value)
                    this.value?.let { value ->
                        Log.d(
                            this@TicketTabViewModel.javaClass.simpleName, "Reconnecting openDealArgsLiveData for symbol "
                                    + value.first.instrumentSymbol + " and risk " + value.second
                        )
                        openDealArgsRepository.reset(value)
                    }
                }
            }

        // opened proposals
        openDealArgsLiveData =
            Transformations.switchMap(openDealArgsRepositoryKey) {
                // A null key, or a key the repository has no stream for, falls back to
                // NullLiveData.
                it?.let {
                    openDealArgsRepository.get(it)
                        ?: it.let { NullLiveData() }
                } ?: NullLiveData()
            }

        // deal size form LiveData<OpenProposal>()
        dealSizeValueLiveData = Transformations.map(openDealArgsLiveData) { it?.first?.baseAmount }
        dealSizeCurrencyLiveData = Transformations.map(productLiveData) { it?.baseCurrencyName }
        // Combines amount and currency, so the value stays null until both parts are known.
        dealSizeLiveData = NullableLiveData<DealSizeParams>().apply {
            addSource(dealSizeValueLiveData) {
                value = getDealSizeParams(it, dealSizeCurrencyLiveData.value)
            }
            addSource(dealSizeCurrencyLiveData) {
                value = getDealSizeParams(dealSizeValueLiveData.value, it)
            }
        }

        // spots
        spotsLiveData = Transformations.switchMap(productLiveData) {
            // Spots follow the product's instrumentSymbol; a null product or an unknown symbol
            // gives NullLiveData.
            it?.let { product ->
                spotsRepository.get(product.instrumentSymbol)
                    ?: product.let { NullLiveData() }
            } ?: NullLiveData()
        }

        // spot format
        spotsFormatLiveData = Transformations.map(productLiveData) {
            it?.let { value ->
                DecimalFormat().apply {
                    // Equal minimum and maximum fraction digits pad and cut rates to
                    // fractionalPoints; with 3, a rate of 1.5 shows as "1.500".
                    maximumFractionDigits = value.fractionalPoints
                    minimumFractionDigits = value.fractionalPoints
                }
            }
        }

        // current rate from proposals
        currentSpotLiveData =
            NullableLiveData<String>().apply {

                // Updates from both the proposal and the format, so a rate that arrives before its
                // format shows as null and is redrawn once the format exists.
                addSource(openDealArgsLiveData) {
                    value = getCurrentSpotString(
                        it?.second?.spotRateMid,
                        spotsFormatLiveData.value
                    )
                }

                addSource(spotsFormatLiveData) {
                    value = getCurrentSpotString(
                        openDealArgsLiveData.value?.second?.spotRateMid,
                        it
                    )
                }
            }

        durationLiveData = Transformations.map(openDealArgsLiveData) { it?.first?.durationSec }

        // These must be set before the button mediators below are created, because their callbacks
        // read these values with !!.
        isWaitingForCallResponseLiveData.value = false
        isWaitingForPutResponseLiveData.value = false

        // button up
        upButtonStateLiveData = NullableLiveData<ButtonState>().apply {

            // When no proposal is present, or this side's own request is pending, the button gets
            // (false, true). While the other side's request is pending it gets (false, false).
            // Otherwise it gets (true, false).
            addSource(openDealArgsLiveData) {
                value = if (it == null)
                    ButtonState(false, true)
                else if (isWaitingForCallResponseLiveData.value!!)
                    ButtonState(false, true)
                else if (isWaitingForPutResponseLiveData.value!!)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }

            // Repeats the same rules when the call flag changes, using the new flag in place of
            // the stored one.
            addSource(isWaitingForCallResponseLiveData) { callWaiting ->
                value = if (openDealArgsLiveData.value == null)
                    ButtonState(false, true)
                else if (callWaiting)
                    ButtonState(false, true)
                else if (isWaitingForPutResponseLiveData.value!!)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }

            addSource(isWaitingForPutResponseLiveData) { putWaiting ->
                value = if (openDealArgsLiveData.value == null)
                    ButtonState(false, true)
                else if (isWaitingForCallResponseLiveData.value!!)
                    ButtonState(false, true)
                else if (putWaiting)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }
        }

        // button down
        downButtonStateLiveData = NullableLiveData<ButtonState>().apply {

            // Mirrors the up button with the flags swapped: a pending put request gives (false,
            // true) and a pending call request gives (false, false).
            addSource(openDealArgsLiveData) {
                value = if (it == null)
                    ButtonState(false, true)
                else if (isWaitingForPutResponseLiveData.value!!)
                    ButtonState(false, true)
                else if (isWaitingForCallResponseLiveData.value!!)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }

            addSource(isWaitingForCallResponseLiveData) { callWaiting ->
                value = if (openDealArgsLiveData.value == null)
                    ButtonState(false, true)
                else if (isWaitingForPutResponseLiveData.value!!)
                    ButtonState(false, true)
                else if (callWaiting)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }

            addSource(isWaitingForPutResponseLiveData) { putWaiting ->
                value = if (openDealArgsLiveData.value == null)
                    ButtonState(false, true)
                else if (putWaiting)
                    ButtonState(false, true)
                else if (isWaitingForCallResponseLiveData.value!!)
                    ButtonState(false, false)
                else
                    ButtonState(true, false)
            }
        }

        // market closed monitor
        marketClosedLiveData = NullableLiveData<Boolean>().apply {
            // Null proposals are ignored here, so only the monitor task can switch this value to
            // true.
            addSource(openDealArgsLiveData) {
                if (it != null) {
                    value = false
                }
            }
        }
        // Runs first after marketClosedDelay and then every marketClosedTimeout milliseconds. On
        // every tick it posts with postValue, because the task runs off the main thread.
        marketClosedMonitor = backgroundExecutor.scheduleAtFixedRate({
            // A null id turns into the text "null" through toString. For example, ids 5 and 12
            // give "512" on both of two ticks in a row, which marks the market closed.
            val currentProposalIds =
                openDealArgsLiveData.value?.first?.openProposalId
                    .toString() + openDealArgsLiveData.value?.first?.currentSpotId
            // The first tick always reports the market open, because there is no earlier value to
            // compare against.
            val marketClosed = lastProposalIds != null && currentProposalIds == lastProposalIds

            marketClosedLiveData.postValue(marketClosed)

            lastProposalIds = currentProposalIds

            // A reset is only requested when a risk and a source product exist, so that the
            // proposals can actually be reconnected.
            if (marketClosed && riskLiveData.value != null && this.sourceProductLiveData.value != null) {
                resetRequiredLiveData.postValue(Any())
            }
        }, configRepository.config.marketClosedDelay, configRepository.config.marketClosedTimeout, TimeUnit.MILLISECONDS)

        Log.d(javaClass.simpleName, "openDealProposal monitor scheduled")
    }

    fun changeProduct(sourceProductLiveData: LiveData<Product?>) {
        this.productLiveData.apply {
            // The old source must be removed while the field still holds it; after the
            // reassignment below it could no longer be reached.
            this.removeSource(this@TicketTabViewModel.sourceProductLiveData)
            this@TicketTabViewModel.sourceProductLiveData = sourceProductLiveData
            this.addSource(this@TicketTabViewModel.sourceProductLiveData) {
                value = it
            }
        }
    }

    fun changeRisk(risk: Double) {
        // Uses setValue, so this must be called on the main thread. The new risk rebuilds the key
        // and selects a new proposal stream.
        this.riskLiveData.value = risk
    }

    fun openCallDeal(callback: (ResponseWrapper<OpenDealResponse>) -> Unit) {
        // Does nothing when no proposal is available, and the callback is then never called.
        openDealArgsLiveData.value?.let {
            // Set synchronously, so both buttons lock before the request starts. The flag is
            // cleared with postValue because the result callback may arrive on any thread.
            isWaitingForCallResponseLiveData.value = true

            restInterface.openDeal(it.first, it.second, DealType.CALL) { result ->
                isWaitingForCallResponseLiveData.postValue(false)
                callback(result)
            }
        }
    }

    fun openPutDeal(callback: (ResponseWrapper<OpenDealResponse>) -> Unit) {
        openDealArgsLiveData.value?.let {
            // Same flow as openCallDeal, but it uses the put flag and DealType.PUT.
            isWaitingForPutResponseLiveData.value = true

            restInterface.openDeal(it.first, it.second, DealType.PUT) { result ->
                isWaitingForPutResponseLiveData.postValue(false)
                callback(result)
            }
        }
    }

    /**
     * setters
     */
    internal fun chooseRiskOfNewProduct(liveData: NullableLiveData<Double>, product: Product?) {
        // Keeps the current risk inside the product's range. With min 10 and max 100, a risk of 5
        // becomes 10, 250 becomes 100, 40 stays 40, and no risk becomes 10. A null product clears
        // the risk.
        product?.let {
            liveData.value = liveData.value?.let { value ->
                if (value < product.minRiskAmountAbc)
                    product.minRiskAmountAbc
                else if (value > product.maxRiskAmountAbc)
                    product.maxRiskAmountAbc
                else value
            } ?: product.minRiskAmountAbc
        } ?: run {
            liveData.value = null
        }
    }

    internal fun generateOpenDealArgsRepositoryKey(
        product: Product?,
        risk: Double?
    ): Pair<Product, Double>? {
        // Both parts must be present; a missing one gives null, which the switchMap above turns
        // into NullLiveData.
        return if (product != null && risk != null)
            Pair(product, risk)
        else
            null
    }

    internal fun getDealSizeParams(value: Double?, currency: String?): DealSizeParams? {
        return if (value != null && currency != null)
            DealSizeParams(value, currency)
        else
            null
    }

    internal fun getCurrentSpotString(value: Double?, format: DecimalFormat?): String? {
        // Returns null until both the rate and its format are known, so the screen never shows an
        // unformatted rate.
        return if (value != null && format != null)
            format.format(value)
        else
            null
    }
}
