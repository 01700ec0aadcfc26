/*
 * Builds the display state for one option deal's tab by deriving LiveData streams from the deal
 * stream. It follows the deal to its product, its spots and its close proposal. Mediators
 * recompute a combined value whenever any of their sources changes, reading the other sources'
 * current values, and stay null until every part is present. A periodic background task compares
 * successive close-proposal ids and, when they stop changing, flags the market as closed and asks
 * for a proposal reset. closeDeal sends the current proposal over REST and drives the close button
 * through a waiting flag. clear() must be called to stop the background task.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.CloseProposal
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.data.models.responses.rest.CloseDealResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams
import com.tallerel.easytradegame.ui.interfaces.main.charts.TabHeaderState
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor
import java.text.DecimalFormat
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The deal parameter is a fixed snapshot kept for callers, while the streams below all follow
 * dealLiveData. The monitor is scheduled on backgroundExecutor as soon as an instance is
 * constructed.
 */
class DealTabViewModel(
    val deal: OptionDeal,
    dealLiveData: LiveData<OptionDeal?>,
    productsRepository: ProductsRepository,
    spotsRepository: SpotsRepository,
    closeDealArgsRepository: CloseDealArgsRepository,
    configRepository: ConfigRepository,
    private val restInterface: RESTInterface,
    backgroundExecutor: ScheduledExecutorService
) : ContentTabViewModel() {

    //<editor-fold desc="prepared data">
    private val productLiveData: LiveData<Product> = Transformations.switchMap(dealLiveData) { deal ->
        deal?.let { productsRepository[it.productId] } ?: NullLiveData()
    }

    /**
     * Yields null while no product is known.
     */
    private val productNameLiveData: LiveData<String> = Transformations.map(productLiveData) { it?.productName }

    /**
     * Risk is the magnitude of the premium in the base currency, so a premium of -12.5 shows as
     * 12.5.
     */
    private val riskLiveData: LiveData<Double> =
        Transformations.map(dealLiveData) { deal -> deal?.openState?.premiumAmountAccBaseCurrency?.let { Math.abs(it) } }

    /**
     * These two halves are joined by dealSizeLiveData, since the amount comes from the deal and
     * the currency from the product.
     */
    private val dealSizeValueLiveData = Transformations.map(dealLiveData) { it?.baseAmount }
    private val dealSizeCurrencyLiveData = Transformations.map(productLiveData) { it?.baseCurrencyName }

    /**
     * Each source's callback pairs its new value with the other source's latest value, so the
     * result is null until both amount and currency are present.
     */
    private val dealSizeLiveData = NullableLiveData<DealSizeParams>().apply {
        addSource(dealSizeValueLiveData) { value = getDealSizeParams(it, dealSizeCurrencyLiveData.value) }
        addSource(dealSizeCurrencyLiveData) { value = getDealSizeParams(dealSizeValueLiveData.value, it) }
    }

    /**
     * A product change drops the old instrument's spot stream and subscribes to the new instrument
     * symbol's stream.
     */
    private val spotsLiveData = Transformations.switchMap(productLiveData) { product ->
        product?.let { spotsRepository[it.instrumentSymbol] } ?: NullLiveData()
    }

    private val resetRequiredLiveData = NullableLiveData<Any>() //posted when the proposals need a reset
    private val resetLiveData = NullableLiveData<Any?>() //posted by resetProposals() to reconnect the close deal args

    /**
     * The inner mediator re-emits the current deal either when the deal changes or when a reset is
     * posted. A re-emitted deal makes switchMap fetch the repository stream for that deal again,
     * so the close proposal can be refreshed without the deal changing.
     */
    private val closeDealArgsLiveData: LiveData<Pair<CloseProposal, CurrentSpot>> =
        Transformations.switchMap(NullableLiveData<OptionDeal?>().apply {
            addSource(dealLiveData) { value = it }
            // On a reset, closeDealArgsRepository.reset is called with the current deal after it
            // is re-emitted; with no deal, only null is emitted.
            addSource(resetLiveData) {
                value = dealLiveData.value
                value?.let {
                    Log.d(this@DealTabViewModel.javaClass.simpleName, "Reconnecting closeDealArgsLiveData for deal ${it.optionDealId}")
                    closeDealArgsRepository.reset(it)
                }
            }
        }) { deal ->
            deal?.let { closeDealArgsRepository[it] } ?: NullLiveData()
        }

    /**
     * Min and max fraction digits are both fractionalPoints, so with 5 points a mid rate of 1.2 is
     * shown as 1.20000 in a locale that uses a dot separator.
     */
    private val spotsFormatLiveData: LiveData<DecimalFormat> = Transformations.map(productLiveData) {
        it?.let {
            DecimalFormat().apply {
                maximumFractionDigits = it.fractionalPoints
                minimumFractionDigits = it.fractionalPoints
            }
        }
    }

    /**
     * Formats the proposal's mid spot rate with the product's format. It is null until both the
     * rate and the format are known.
     */
    private val currentSpotLiveData = NullableLiveData<String>().apply {
        addSource(closeDealArgsLiveData) { value = getCurrentSpotString(it?.second?.spotRateMid, spotsFormatLiveData.value) }
        addSource(spotsFormatLiveData) { value = getCurrentSpotString(closeDealArgsLiveData.value?.second?.spotRateMid, it) }
    }

    internal val expirationTimeLiveData: LiveData<Long> = Transformations.map(dealLiveData) { it?.expirationUnixtimeMs }
    private val payoutLiveData = Transformations.map(closeDealArgsLiveData) { it?.first?.payoutAmountAbc }
    private val dealTypeLiveData = Transformations.map(dealLiveData) { getDealType(it) }
    /**
     * The header exists only when the name, the deal type and the payout are all non-null.
     */
    private val tabHeaderStateLiveData = NullableLiveData<TabHeaderState>().apply {
        addSource(productNameLiveData) { name -> value = getTabHeaderState(name, dealTypeLiveData.value, payoutLiveData.value) }
        addSource(dealTypeLiveData) { type -> value = getTabHeaderState(productNameLiveData.value, type, payoutLiveData.value) }
        addSource(payoutLiveData) { payout -> value = getTabHeaderState(productNameLiveData.value, dealTypeLiveData.value, payout) }
    }

    /**
     * Only a payout strictly above zero is positive. Zero, negative or missing payouts are
     * neutral.
     */
    private val openSpotColorLiveData = Transformations.map(payoutLiveData) { payout -> if (payout != null && payout > 0) UIColor.POSITIVE else UIColor.NEUTRAL }
    /**
     * Follows the proposal's profit: 0 or less, or no proposal, gives neutral.
     */
    private val paybackColorLiveData = Transformations.map(closeDealArgsLiveData) { it?.let { if (it.first.profitAmountAbc > 0) UIColor.POSITIVE else UIColor.NEUTRAL } ?: UIColor.NEUTRAL }
    /**
     * The first pair is the open spot rate with its color, the second is the payback spot rate
     * with its color.
     */
    internal val dealSpotsLiveData = NullableLiveData<Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>>().apply {
        addSource(dealLiveData) { deal: OptionDeal? ->
            value = getDealSpotsArgs(deal, openSpotColorLiveData.value, paybackColorLiveData.value)
        }
        addSource(openSpotColorLiveData) { color ->
            value = getDealSpotsArgs(dealLiveData.value, color, paybackColorLiveData.value)
        }
        addSource(paybackColorLiveData) { color ->
            value = getDealSpotsArgs(dealLiveData.value, openSpotColorLiveData.value, color)
        }
    }
    /**
     * Starts as false so that the non-null assertions in closeButtonStateLiveData always have a
     * value to read.
     */
    private val isWaitingForCloseResponse = MutableLiveData<Boolean>().apply { value = false }
    /**
     * The first flag is the opposite of the waiting flag and the second equals it. With no close
     * proposal the state is (false, true), the same as while waiting.
     */
    internal val closeButtonStateLiveData = NullableLiveData<ButtonState>().apply {
        addSource(closeDealArgsLiveData) { value = if(it == null) ButtonState(false, true) else ButtonState(!isWaitingForCloseResponse.value!!, isWaitingForCloseResponse.value!!) }
        addSource(isWaitingForCloseResponse) { value = if(closeDealArgsLiveData.value == null) ButtonState(false, true) else ButtonState(!it, it) }
    }
    //</editor-fold>

    //<editor-fold desc="closeDealProposal monitoring">
    private val marketClosedLiveData = NullableLiveData<Boolean>().apply { addSource(closeDealArgsLiveData) { value = false } }
    /**
     * Holds the id string seen on the previous tick; null before the first tick. It is only
     * touched by the background task.
     */
    private var lastProposalIds: String? = null
    private val marketClosedMonitor: ScheduledFuture<*>

    init {
        // Runs after marketClosedDelay milliseconds and then every marketClosedTimeout
        // milliseconds until clear() cancels it. Any new close-proposal value sets
        // marketClosedLiveData back to false between ticks.
        marketClosedMonitor = backgroundExecutor.scheduleAtFixedRate(
            {
                // Concatenates the proposal id and the spot id, so ids 17 and 42 give "1742". With
                // no proposal, both parts render as "null".
                val newProposalIds = "${closeDealArgsLiveData.value?.first?.closeProposalId}${closeDealArgsLiveData.value?.first?.currentSpotId}"

                // The first tick never reports a closed market, because there is nothing to
                // compare with yet.
                val marketClosed = lastProposalIds?.let {
                    //market is closed when proposals' ids stay the same
                    newProposalIds == lastProposalIds
                } ?: false

                // postValue is used because this runs on the executor thread, not the main thread.
                marketClosedLiveData.postValue(marketClosed)

                lastProposalIds = newProposalIds

                //if there is a deal, request a proposals reset when the proposal ids stay the same
                if (marketClosed) {
                    // A reset is requested only while a deal is present, and it repeats on every
                    // tick that finds the ids unchanged.
                    dealLiveData.value?.let { resetRequiredLiveData.postValue(Any()) }
                }
            },
            configRepository.config.marketClosedDelay,
            configRepository.config.marketClosedTimeout,
            TimeUnit.MILLISECONDS
        )
        Log.d(javaClass.simpleName, "closeDealProposal monitor scheduled")
    }
    //</editor-fold>

    //<editor-fold desc="public interface">
    //close deal form
    fun getCloseDealArgsLiveData(): LiveData<Pair<CloseProposal, CurrentSpot>> = closeDealArgsLiveData
    override fun productLiveData(): LiveData<Product> = productLiveData
    override fun productNameLiveData(): LiveData<String> = productNameLiveData
    override fun riskLiveData(): LiveData<Double> = riskLiveData
    override fun dealSizeLiveData(): LiveData<DealSizeParams> = dealSizeLiveData
    override fun spotsLiveData(): LiveData<Set<Spot>> = spotsLiveData
    override fun currentSpotLiveData(): LiveData<String> = currentSpotLiveData
    override fun spotsFormatLiveData(): LiveData<DecimalFormat> = spotsFormatLiveData
    override fun proposalsResetRequiredLiveData(): NullableLiveData<Any> = resetRequiredLiveData
    /**
     * Posting to resetLiveData makes closeDealArgsLiveData reconnect, as described above it.
     */
    override fun resetProposals() { resetLiveData.postValue(Any()) }
    override fun marketClosedLiveData(): MutableLiveData<Boolean> = marketClosedLiveData
    /**
     * cancel(false) lets a tick already running finish but stops any further ticks.
     */
    override fun clear() { marketClosedMonitor.cancel(false) }
    /**
     * Does nothing, and never calls the callback, when no close proposal is available.
     */
    fun closeDeal(callback: (ResponseWrapper<CloseDealResponse>) -> Unit) {
        closeDealArgsLiveData.value?.let { args ->
            isWaitingForCloseResponse.value = true
            restInterface.closeDeal(args.first, args.second) {
                // postValue lets the REST callback run on any thread; the flag is cleared before
                // the caller's callback sees the response.
                isWaitingForCloseResponse.postValue(false)
                callback(it)
            }
        }
    }
    //detailed deal view
    fun getExpirationTimeLiveData(): LiveData<Long> = expirationTimeLiveData
    fun getTabHeaderStateLiveData(): LiveData<TabHeaderState> = tabHeaderStateLiveData
    fun getDealSpotsLiveData(): LiveData<Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>> = dealSpotsLiveData
    fun getCloseButtonStateLiveData(): LiveData<ButtonState> = closeButtonStateLiveData
    //</editor-fold>

    //<editor-fold desc="transformations & utils">
    private fun getDealSizeParams(value: Double?, currency: String?) = value?.let { val value = it; currency?.let { DealSizeParams(value, it) } }
    /**
     * Returns null if either the spot or the format is missing.
     */
    private fun getCurrentSpotString(value: Double?, format: DecimalFormat?) = value?.let { val spot = it; format?.let { it.format(spot) } }
    /**
     * optionType 0 maps to CALL and 1 to PUT. Any other code throws from inside the
     * dealTypeLiveData mapping.
     */
    private fun getDealType(deal: OptionDeal?) = deal?.let {
        when (it.optionType.toInt()) {
            0 -> DealType.CALL
            1 -> DealType.PUT
            else -> throw RuntimeException("unknown deal type")
        }
    }
    private fun getTabHeaderState(productName: String?, dealType: DealType?, payout: Double?): TabHeaderState? =
        if(productName != null && dealType != null && payout != null) {
            TabHeaderState(productName, dealType, payout)
        } else { null }
    private fun getDealSpotsArgs(deal: OptionDeal?, openSpotColor: UIColor?, paybackSpotColor: UIColor?): Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>? =
        if(deal != null && openSpotColor != null && paybackSpotColor != null) {
            // The open side uses the spot rate from the deal's open state, and the payback side
            // uses the deal's payback spot rate.
            Pair(Pair(deal.openState.spotRate, openSpotColor), Pair(deal.paybackSpotRate, paybackSpotColor))
        } else { null }
    //</editor-fold>
}
