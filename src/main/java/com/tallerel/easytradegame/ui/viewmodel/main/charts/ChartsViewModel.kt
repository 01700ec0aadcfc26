/*
 * Drives the trading chart screen: it keeps a list of content tabs with a selected index, and
 * takes most screen state from the selected tab by switching LiveData onto that tab's own streams.
 * TabsLiveData builds the tab list from deals and lock status, and the click handlers replace its
 * value. Lock status from StatusRepository also feeds the button unlock flags, tip events and
 * analytics calls. A new tab is made in two steps, a product choice and then a risk choice,
 * tracked in two mutable fields. Results of opening and closing deals come back through callbacks
 * that post events and error messages.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.data.models.responses.rest.CloseDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository
import com.tallerel.easytradegame.domain.deal.DealsRepository
import com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.interfaces.main.LoadingState
import com.tallerel.easytradegame.ui.interfaces.main.charts.ControlsState
import com.tallerel.easytradegame.ui.interfaces.main.charts.TipType
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.EmptyTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Every derived LiveData below is built in property order during construction, so each one can
 * only refer to LiveData declared above it.
 */
class ChartsViewModel(
    application: Application,
    private val configRepository: ConfigRepository,
    private val productsRepository: ProductsRepository,
    private val spotsRepository: SpotsRepository,
    private val openDealArgsRepository: OpenDealArgsRepository,
    private val dealsRepository: DealsRepository,
    private val closeDealArgsRepository: CloseDealArgsRepository,
    internal val statusRepository: StatusRepository,
    private val restInterface: RESTInterface,
    localizationRepository: LocalizationRepository,
    mainThreadExecutor: Executor,
    backgroundExecutor: Executor,
    private val scheduledExecutor: ScheduledExecutorService
) :
    AndroidViewModel(application) {

    /**
     * Keys in the default SharedPreferences that record whether a one-time tip has already been
     * emitted; they persist across instances of this view model.
     */
    companion object {
        private const val KEY_IS_UP_DOWN_TIP_SHOWN = "is_up_down_tip_shown"
        private const val KEY_IS_WELL_DONE_TIP_SHOWN = "is_well_done_tip_shown"
    }

    /**
     * Total number of tab slots shown, locked ones included; read once from config at
     * construction.
     */
    private val visibleTabsCount = configRepository.config.visibleTabsCount

    /**
     * Only one template is listed, so random() in the share handlers always picks it.
     */
    private val shareTemplates = listOf(
        localizationRepository.template("label_invite_text")
    )

    /**
     * One of these config links is picked at random for each Facebook share.
     */
    private val shareLinks = listOf(
        configRepository.config.shareLink1,
        configRepository.config.shareLink2,
        configRepository.config.shareLink3
    )

    /**
     * Holds the pair of content tabs and selected index; the three factory references let it build
     * default ticket, ticket and deal tabs without knowing the repositories.
     */
    internal val tabsLiveData =
        TabsLiveData(
            dealsRepository.getAll(),
            statusRepository.locksLiveData,
            ::newDefaultTicketTab,
            ::newTicketTab,
            ::newDealTab,
            backgroundExecutor,
            mainThreadExecutor
        )

    /**
     * The selected index must point at a tab in the list, and the list holds only content tabs.
     */
    internal val selectedTabLiveData = tabsLiveData.map { it.first[it.second] }

    /**
     * Facebook event logger used together with AppsFlyer for the analytics events below.
     */
    private val fbLogger = AppEventsLogger.newLogger(application)

    /**
     * Emits the tab pair together with the available tab count, or null while the lock status is
     * unknown, so no tab strip is built before the count is known.
     */
    val visibleTabsLiveData = NullableLiveData<Pair<Pair<List<TabViewModel>, Int>, Int>>().apply {
        addSource(tabsLiveData) {
            value = generateVisibleTabsParams(it, statusRepository.locksLiveData.value?.availableTabsCount)
        }
        addSource(statusRepository.locksLiveData) {
            // If locks arrive before any tabs exist, this returns without setting a value and
            // waits for the tabs source.
            value = generateVisibleTabsParams(tabsLiveData.value ?: return@addSource, it?.availableTabsCount)
        }
    }.map {
        it?.run {
            ArrayList<TabViewModel>().apply {
                for (i in 0 until second) {
                    add(first.first.getOrNull(i) ?: EmptyTabViewModel(false))
                }
                // When the available count exceeds visibleTabsCount the range is empty and no
                // locked tabs are added.
                for (i in 0 until visibleTabsCount - second) {
                    add(EmptyTabViewModel(true))
                }
            } to first.second
        }
    }

    /**
     * Each switchMap re-subscribes to the newly selected tab's stream whenever the selection
     * changes.
     */
    private val productNameLiveData = selectedTabLiveData.switchMap { it.productNameLiveData() }
    private val riskLiveData = selectedTabLiveData.switchMap { it.riskLiveData() }
    private val durationLiveData = selectedTabLiveData.switchMap(DurationMapper::apply)
    private val expirationTimeLiveData = selectedTabLiveData.switchMap(ExpirationTimeMapper::apply)
    /**
     * Null lock status maps to a null flag, which generateButtonState treats as locked.
     */
    internal val unlockChooseProductButtonLiveData = statusRepository.locksLiveData.map {
        it?.isProductSelectionUnlocked
    }
    internal val unlockChooseRiskButtonLiveData = statusRepository.locksLiveData.map {
        it?.isRiskSelectionUnlocked
    }
    /**
     * Pair of flags for the product button; productButtonClicked reads the second one to choose
     * between opening the product choice and showing the unlock tip.
     */
    private val productButtonStateLiveData =
        NullableLiveData<Pair<Boolean, Boolean>>().apply {
            addSource(selectedTabLiveData, ProductButtonTabObserver(this, this@ChartsViewModel))
            addSource(unlockChooseProductButtonLiveData, ProductButtonUnlockObserver(this, this@ChartsViewModel))
        }
    private val riskButtonStateLiveData =
        NullableLiveData<Pair<Boolean, Boolean>>().apply {
            addSource(selectedTabLiveData, RiskButtonTabObserver(this, this@ChartsViewModel))
            addSource(unlockChooseRiskButtonLiveData, RiskButtonUnlockObserver(this, this@ChartsViewModel))
        }

    /**
     * Rebuilt from the current values of all six sources whenever any one of them changes.
     */
    val controlsStateLiveData = NullableLiveData<ControlsState>().apply {
        addSource(productNameLiveData) { value = generateControlsState() }
        addSource(riskLiveData) { value = generateControlsState() }
        addSource(durationLiveData) { value = generateControlsState() }
        addSource(expirationTimeLiveData) { value = generateControlsState() }
        addSource(productButtonStateLiveData) { value = generateControlsState() }
        addSource(riskButtonStateLiveData) { value = generateControlsState() }
    }

    val dealSizeLiveData = selectedTabLiveData.switchMap { it.dealSizeLiveData() }

    val spotsLiveData = selectedTabLiveData.switchMap { it.spotsLiveData() }

    val currentSpotLiveData = selectedTabLiveData.switchMap { it.currentSpotLiveData() }

    val proposalsResetRequiredLiveData = selectedTabLiveData.switchMap { it.proposalsResetRequiredLiveData() }

    val marketClosedLiveData = selectedTabLiveData.switchMap { it.marketClosedLiveData() }

    /**
     * Recomputed from six sources; the order of checks inside generateLoadingState decides which
     * stage is reported.
     */
    val loadingStateLiveData = NullableLiveData<LoadingState>().apply {
        addSource(visibleTabsLiveData) { value = generateLoadingState() }
        addSource(controlsStateLiveData) { value = generateLoadingState() }
        addSource(dealSizeLiveData) { value = generateLoadingState() }
        addSource(spotsLiveData) { value = generateLoadingState() }
        addSource(currentSpotLiveData) { value = generateLoadingState() }
        addSource(marketClosedLiveData) { value = generateLoadingState() }
    }

    val spotsFormatLiveData = selectedTabLiveData.switchMap { it.spotsFormatLiveData() }

    val dealSpotsLiveData = selectedTabLiveData.switchMap(ChartsViewModelDealSpotsFunction::apply)

    val upButtonStateLiveData = selectedTabLiveData.switchMap(UpButtonStateMapper::apply)

    val downButtonStateLiveData = selectedTabLiveData.switchMap(DownButtonStateMapper::apply)

    val closeButtonStateLiveData = selectedTabLiveData.switchMap(ChartsViewModelCloseButtonStateFunction::apply)

    val openDealButtonsVisibilityLiveData = selectedTabLiveData.map { it is TicketTabViewModel }

    val closeDealButtonsVisibilityLiveData = selectedTabLiveData.map { it is DealTabViewModel }

    val productChoiceEventLiveData = NullableLiveData<Event<Any?>>()

    val riskChoiceEventLiveData = NullableLiveData<Event<Int?>>()

    val messageLiveData = NullableLiveData<Event<String>>()

    val dealClosedEventLiveData = NullableLiveData<Event<OptionDeal?>>()

    /**
     * The preference flag is written before the UP_DOWN tip is observed, so it is emitted only by
     * an instance created while the flag is still false.
     */
    val tipEventLiveData = NullableLiveData<Event<TipType>>().apply {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val isUpDownShown = prefs.getBoolean(KEY_IS_UP_DOWN_TIP_SHOWN, false)

        if (!isUpDownShown) {
            prefs.edit().putBoolean(KEY_IS_UP_DOWN_TIP_SHOWN, true).apply()
            value = Event(TipType.UP_DOWN)
        }
    }

    /**
     * The analytics calls run inside the mapping, so they repeat every time lock status changes
     * while the alert flag stays true; send failures are only logged.
     */
    val tabsUnlockedTipLiveData = statusRepository.locksLiveData.map {
        if (it!=null && it.isUnlockedTabsAlert) {
            try {
                fbLogger.logEvent("Unlocked Tabs")
                AppsFlyerLib.getInstance().trackEvent(
                    application, "etg_unlocked_tabs", hashMapOf<String, Any?>(
                        "AvailableTabsCount" to it.availableTabsCount)
                )

                Log.d(javaClass.simpleName, "Sent Unlocked Tabs events to Facebook and AppsFlyer")
            }
            catch (e: Exception) {
                Log.e(javaClass.simpleName, "Exception caught while trying to send unlocked tabs events to Facebook and AppsFlyer: $e. Processing continues")
            }

            // Emits null rather than an event when there is no alert, so observers must skip null
            // values.
            Event(it.isUnlockedTabsAlert)
        }
        else
            null
    }

    /**
     * The event names use the rounded risk level (Math.round, so 2.5 gives 3), while the payload
     * and the emitted event carry the raw value.
     */
    val newRisksTipLiveData = statusRepository.locksLiveData.map {
        if (it!=null && it.isUnlockedRiskAlert) {
            try {
                fbLogger.logEvent("Unlocked Risk ${Math.round(it.lockedRiskLevel)}")
                AppsFlyerLib.getInstance().trackEvent(
                    application, "etg_unlocked_risk_${Math.round(it.lockedRiskLevel)}", hashMapOf<String, Any?>(
                        "UnlockedRisk" to it.lockedRiskLevel)
                )

                Log.d(javaClass.simpleName, "Sent Unlocked Risk ${Math.round(it.lockedRiskLevel)} events to Facebook and AppsFlyer")
            }
            catch (e: Exception) {
                Log.e(javaClass.simpleName, "Exception caught while trying to send unlocked risk events with unlocked risk level ${Math.round(it.lockedRiskLevel)}" +
                        "to Facebook and AppsFlyer: $e. Processing continues")
            }

            Event(it.lockedRiskLevel)
        }
        else
            null
    }

    /**
     * The emitted event carries the names of the unlocked products, while analytics receives only
     * their count.
     */
    val newInstrumentsTipLiveData = statusRepository.locksLiveData.map {
        if (it!=null && it.isUnlockedProductsAlert) {
            try {
                fbLogger.logEvent("Unlocked Product Count ${it.unlockedInstrumentCount}")
                AppsFlyerLib.getInstance().trackEvent(
                    application, "etg_unlocked_product_count_${it.unlockedInstrumentCount}", hashMapOf<String, Any?>(
                        "UnlockedProductCount" to it.unlockedInstrumentCount)
                )

                Log.d(javaClass.simpleName, "Sent Unlocked Product Count ${it.unlockedInstrumentCount} events to Facebook and AppsFlyer")
            }
            catch (e: Exception) {
                Log.e(javaClass.simpleName, "Exception caught while trying to send unlocked product events with unlocked product count ${it.unlockedInstrumentCount}" +
                        "to Facebook and AppsFlyer: $e. Processing continues")
            }

            Event(it.alertUnlockedProductNames)
        }
        else
            null
    }

    /**
     * Unlike the alerts above, these emit an event even when the flag is false; only missing lock
     * status gives null.
     */
    val tenUnlockedAchievementsTipLiveData = statusRepository.locksLiveData.map { it?.let { Event(it.is10UnlockedAchievementsAlert) }  }

    val threeProfitableDealsTipLiveData = statusRepository.locksLiveData.map { it?.let { Event(it.is3ProfitableDealsAlert) }  }

    val fiveProfitableDealsTipLiveData = statusRepository.locksLiveData.map { it?.let { Event(it.is5ProfitableDealsAlert) }  }

    val tenTradesTipLiveData = statusRepository.locksLiveData.map { it?.let { Event(it.is10TradesAlert) }  }

    val leaderBoardRankUpgradeTipLiveData = statusRepository.locksLiveData.map { it?.let { Event(it.isLeaderBoardRankUpgradeAlert) }  }

    val wellDoneTipEventLiveData = NullableLiveData<Event<OptionDeal>>()

    val whatRUDoingTipEventLiveData = NullableLiveData<Event<Any?>>()

    /**
     * Carries a ready ACTION_SEND text intent for the view to start.
     */
    val shareEventLiveData = NullableLiveData<Event<Intent>>()

    val shareToFBLiveData = NullableLiveData<Event<ShareContent<*, *>>>()

    // A new tab is created by choosing a product first and then a risk
    private var newTabProductId: Int? = null
    /**
     * Set when an unlocked empty tab is clicked; it sends the next product and risk selections
     * into tab creation instead of changing the selected tab.
     */
    private var needToCreateNewTab = false

    fun displayTip(tipType: TipType) {
        tipEventLiveData.value = Event(tipType)
    }

    /**
     * Throws if the product button state has not been computed yet; both of its sources must have
     * emitted first.
     */
    fun productButtonClicked() {
        if (productButtonStateLiveData.value!!.second)
            productChoiceEventLiveData.value = Event()
        else
            displayTip(TipType.UNLOCK_INSTRUMENTS)
    }

    /**
     * Passes the selected tab's product id so the risk choice can be limited to that product; it
     * needs the product to be loaded.
     */
    fun riskButtonClicked() {
        if (riskButtonStateLiveData.value!!.second)
            riskChoiceEventLiveData.value = Event(selectedTabLiveData.value!!.productLiveData().value!!.etgProductId)
        else
            displayTip(TipType.UNLOCK_RISKS)
    }

    fun timeButtonClicked() {
        displayTip(TipType.DEAL_TIME)
    }

    /**
     * Does nothing unless a ticket tab is selected; the response is handled by
     * openDealResponseReceived.
     */
    fun upButtonClicked() {
        (selectedTabLiveData.value!! as? TicketTabViewModel)?.openCallDeal(::openDealResponseReceived)
    }

    fun downButtonClicked() {
        (selectedTabLiveData.value!! as? TicketTabViewModel)?.openPutDeal(::openDealResponseReceived)
    }

    /**
     * Returns early when a deal tab is not selected or its close arguments are not yet loaded.
     */
    fun stopButtonClicked() {
        val model = selectedTabLiveData.value!! as? DealTabViewModel
        val closeArgs = model?.getCloseDealArgsLiveData()?.value ?: return

        // A payout above zero closes the deal; a payout of 0 or less shows the what-are-you-doing
        // tip instead of closing.
        if (closeArgs.first.payoutAmountAbc > 0)
            model.closeDeal(::closeDealResponseReceived)
        else
            whatRUDoingTipEventLiveData.value = Event()
    }

    /**
     * During tab creation, a chosen product is stored and the risk choice is asked for next, while
     * a null product cancels creation. Otherwise a non-null product replaces the one in the
     * selected ticket tab.
     */
    fun productSelected(productId: Int?) {
        if (needToCreateNewTab)
            if (productId != null) {
                newTabProductId = productId
                riskChoiceEventLiveData.value = Event(newTabProductId)
            }
            else
                needToCreateNewTab = false
        else
            productId?.let {
                (selectedTabLiveData.value as TicketTabViewModel).changeProduct(productsRepository.get(it))
            }

    }

    /**
     * During creation, a non-null risk adds a ticket tab built from the stored product id and
     * selects it. For example, 2 tabs become 3 with index 2. A null risk adds nothing, and the
     * creation flag is cleared either way.
     */
    fun riskSelected(risk: Double?) {
        if (needToCreateNewTab) {
            risk?.let {
                // A new list is built and assigned, so the old list is not changed in place and
                // the LiveData sees a new value.
                val newTabs = ArrayList<ContentTabViewModel>().apply {
                    addAll(tabsLiveData.value!!.first)
                    add(newTicketTab(newTabProductId!!, risk))
                }

                tabsLiveData.value = newTabs to newTabs.lastIndex
            }

            needToCreateNewTab = false
        }
        else
            risk?.let { (selectedTabLiveData.value as TicketTabViewModel).changeRisk(it) }
        }

    /**
     * Content tabs are selected by their position in the content list; visible empty slots are
     * never in that list.
     */
    fun tabClicked(tab: TabViewModel) {
        val tabs = tabsLiveData.value!!.first

        when (tab) {
            is ContentTabViewModel -> tabsLiveData.value = tabs to (tabs.indexOf(tab))
            is EmptyTabViewModel -> if (!tab.isLocked) {
                needToCreateNewTab = true
                productChoiceEventLiveData.value = Event()
            }
            else
                tipEventLiveData.value = Event(TipType.UNLOCK_TABS)
        }
    }

    fun closeClicked() {
        (selectedTabLiveData.value!! as? DealTabViewModel)?.closeDeal(::closeDealResponseReceived)
    }

    /**
     * The share text comes from a template run with no arguments; a sharing record is then sent to
     * the server and analytics events are logged, with failures only logged.
     */
    fun shareClicked() {
        shareEventLiveData.value = Event(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareTemplates.random().execute(emptyMap<String, Any>()))
        })

        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.LOW_BALANCE)

        try {
            fbLogger.logEvent("Non-Facebook Share")
            AppsFlyerLib.getInstance().trackEvent(
                getApplication<Application>(), "etg_non_facebook_share", null)

            Log.d(javaClass.simpleName, "Sent Non-Facebook share events to Facebook and AppsFlyer")
        }
        catch (e: Exception) {
            Log.e(javaClass.simpleName, "Exception caught while trying to send Non-Facebook to Facebook and AppsFlyer: $e. Processing continues")
        }
    }

    /**
     * Uses postValue, which delivers the event on the main thread later rather than at once.
     */
    fun shareToFBClicked() {
        val link = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(shareLinks.random()))
            .setQuote(shareTemplates.random().execute(emptyMap<String, Any>()))
            .build()

        shareToFBLiveData.postValue(Event(link))

        try {
            AppsFlyerLib.getInstance().trackEvent(
                getApplication<Application>(), "etg_facebook_share_dialog_displayed", null)

            Log.d(javaClass.simpleName, "Sent Facebook share dialog displayed event to AppsFlyer")
        }
        catch (e: Exception) {
            Log.e(javaClass.simpleName, "Exception caught while trying to send Facebook share dialog displayed event to AppsFlyer: $e. Processing continues")
        }
    }

    /**
     * Registers the share again when the user comes back from the Facebook dialog, then logs the
     * dialog result event.
     */
    fun returnedFromFB() {
        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.LOW_BALANCE)

        try {
            AppsFlyerLib.getInstance().trackEvent(
                getApplication<Application>(), "etg_facebook_share_dialog_result", null)

            Log.d(javaClass.simpleName, "Sent Facebook share dialog result event to AppsFlyer")
        }
        catch (e: Exception) {
            Log.e(javaClass.simpleName, "Exception caught while trying to send Facebook share dialog result event to AppsFlyer: $e. Processing continues")
        }
    }

    /**
     * Safe call: it does nothing when no tab is selected.
     */
    fun resetProposals() {
        selectedTabLiveData.value?.resetProposals()
    }

    /**
     * Clears every content tab before the view model goes away.
     */
    override fun onCleared() {
        tabsLiveData.value?.first?.forEach { it.clear() }
        super.onCleared()
    }

    /**
     * Default ticket tab built from the repository's default product, with a null risk.
     */
    private fun newDefaultTicketTab() =
        TicketTabViewModel(
            productsRepository.getDefault(),
            null,
            openDealArgsRepository,
            spotsRepository,
            configRepository,
            restInterface,
            scheduledExecutor
        )

    private fun newTicketTab(productId: Int, risk: Double) =
        TicketTabViewModel(
            productsRepository.get(productId),
            risk,
            openDealArgsRepository,
            spotsRepository,
            configRepository,
            restInterface,
            scheduledExecutor
        )

    /**
     * A deal tab gets both the deal object and the deals repository entry for the same deal id.
     */
    private fun newDealTab(deal: OptionDeal) =
        DealTabViewModel(
            deal,
            dealsRepository.get(deal.optionDealId),
            productsRepository,
            spotsRepository,
            closeDealArgsRepository,
            configRepository,
            restInterface,
            scheduledExecutor
        )

    /**
     * Null when the available tab count is unknown, so visibleTabsLiveData stays empty until lock
     * status arrives.
     */
    internal fun generateVisibleTabsParams(
        tabParams: Pair<List<TabViewModel>, Int>, availableTabs: Int?
    ) = if (availableTabs != null) (tabParams to availableTabs) else null

    /**
     * The unlock flag is true only for an explicit true; null counts as locked.
     */
    internal fun generateButtonState(needToEnable: Boolean, needToUnlock: Boolean?) =
        needToEnable to (needToUnlock == true)

    /**
     * Returns null only when the product name or risk is missing; other missing parts are passed
     * through as null.
     */
    internal fun generateControlsState(): ControlsState? {
        val productName = productNameLiveData.value
        val risk = riskLiveData.value
        // When both duration and expiration time are null, the duration falls back to 3600. If
        // only the expiration time is set, the duration stays null.
        val isDurationDefault = durationLiveData.value == null && expirationTimeLiveData.value == null
        val duration =
            if (isDurationDefault) 3600 else durationLiveData.value
        val expirationTime = expirationTimeLiveData.value


        val productButtonState = productButtonStateLiveData.value
        val riskButtonState = riskButtonStateLiveData.value

        // Logs incomplete state for debugging; the log does not change the returned value.
        if (productName == null || risk == null || isDurationDefault || productButtonState == null || riskButtonState == null)
            Log.d(
                this.javaClass.name,
                "Control state incomplete: productName: $productName,risk: $risk, duration: $duration, expirationTime: $expirationTime, " +
                        "productButtonState: $productButtonState, riskButtonState: $riskButtonState"
            )

        return if (productName == null || risk == null)
            null
        else
            ControlsState(
                productName,
                risk,
                duration,
                expirationTime,
                productButtonState,
                riskButtonState
            )
    }

    /**
     * Checks run in order and the first match wins. A closed market always counts as fully loaded.
     * Otherwise missing tabs, then missing controls, then any missing chart value decide the
     * state. For example, tabs and controls present but spots null give CHART_LOADING.
     */
    internal fun generateLoadingState(): LoadingState {
        val tabParams = visibleTabsLiveData.value
        val controlsState = controlsStateLiveData.value
        val dealSize = dealSizeLiveData.value
        val spots = spotsLiveData.value
        val currentSpot = currentSpotLiveData.value
        val marketClosed = marketClosedLiveData.value ?: false

        val result = when {
            marketClosed -> LoadingState.ALL_LOADED
            tabParams == null -> LoadingState.TABS_LOADING
            controlsState == null -> LoadingState.CONTROLS_LOADING
            dealSize == null || spots == null || currentSpot == null -> LoadingState.CHART_LOADING
            else -> LoadingState.ALL_LOADED
        }

        if (result != LoadingState.ALL_LOADED)
            Log.d(
                this.javaClass.name,
                "Loading overlay: state not ALL_LOADED: tabs count: ${tabParams?.first?.size}, controlsState: $controlsState," +
                        "dealSize: $dealSize, spots count: ${spots?.size}, currentSpot: $currentSpot"
            )

        return result
    }

    /**
     * Uses postValue throughout, so it can be called from any thread.
     */
    private fun openDealResponseReceived(response: ResponseWrapper<OpenDealResponse>) {
        if (response.isSuccessful) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>())
            val isWellDoneShown = prefs.getBoolean(KEY_IS_WELL_DONE_TIP_SHOWN, false)

            // The well-done tip is emitted at most once per stored preference state; it needs a
            // non-null body on success.
            if (!isWellDoneShown) {
                prefs.edit().putBoolean(KEY_IS_WELL_DONE_TIP_SHOWN, true).apply()
                wellDoneTipEventLiveData.postValue(Event(response.body!!.openedEtgDeal))
            }

            // A missing body counts as 0 deals, so no deal-count event is sent.
            val dealCount = response.body?.dealCount ?: 0L

            if (dealCount in 1..2) {
                try {
                    // A count of 1 gives "First deal" and the AppsFlyer name etg_first_deal; a
                    // count of 2 gives etg_second_deal.
                    val eventName = if (dealCount == 1L) "First deal" else "Second deal"

                    fbLogger.logEvent(eventName)
                    AppsFlyerLib.getInstance().trackEvent(
                        getApplication<Application>(), "etg_${eventName.replace(' ', '_').toLowerCase()}", hashMapOf<String, Any?>(
                            "DealCount" to dealCount)
                    )

                    Log.d(javaClass.simpleName, "Sent ${if (dealCount == 1L) "first" else "second"} deal events to Facebook and AppsFlyer")
                }
                catch (e: Exception) {
                    Log.e(javaClass.simpleName, "Exception caught while trying to send first or second deal events to Facebook and AppsFlyer: $e. Processing continues")
                }
            }
        }
        else if (response.errorCode() != ErrorResponse.Error.CODE_DEAL_ALREADY_OPENED)
            messageLiveData.postValue(
                Event(
                    response.errorMessage()
                        ?: "Cannot open a deal at the moment. Please try again later"
                )
            )

    }

    /**
     * A successful response without a body posts nothing; a deal-not-found error is ignored, and
     * any other failure posts the server message or a fallback text.
     */
    private fun closeDealResponseReceived(response: ResponseWrapper<CloseDealResponse>) {
        if (response.isSuccessful) {
            response.body?.let {
                dealClosedEventLiveData.postValue(Event(it.closedEtgDeal))
            }
        }
        else if (response.errorCode() != ErrorResponse.Error.CODE_DEAL_TO_CLOSE_NOT_FOUND)
            messageLiveData.postValue(
                Event(
                    response.errorMessage()
                        ?: "Cannot close the deal at the moment. Please try again later"
                )
            )
    }
}
