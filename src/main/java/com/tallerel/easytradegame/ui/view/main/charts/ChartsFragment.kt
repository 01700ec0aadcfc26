/*
 * Drives the trading chart screen. Taps on the product, risk, time, up, down, close and share
 * controls go to the activity-scoped ChartsViewModel, and the model's LiveData is rendered back
 * onto the views. Observers are registered in three lifecycle steps: view-bound state in
 * onViewCreated, one-shot Event popups plus loading and market state in onActivityCreated, and
 * spotlight tips and notifications after the first global layout in onViewStateRestored. A
 * background executor ticks the two countdown views every 500 ms and is also handed to the chart,
 * which reports spot positions back through onChartUpdated. Popups go to the host activity as a
 * PopupRequestListener, and Facebook share results come back through onActivityResult.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.widget.ShareDialog
import com.github.mikephil.charting.utils.MPPointD
import com.google.android.material.snackbar.Snackbar
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.interfaces.main.LoadingState
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.interfaces.main.charts.ControlsState
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams
import com.tallerel.easytradegame.ui.interfaces.main.charts.TipType
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor
import com.tallerel.easytradegame.ui.view.PopupRequestListener
import com.tallerel.easytradegame.ui.view.main.charts.tabs.DealTabViewHolder
import com.tallerel.easytradegame.ui.view.main.charts.tabs.EmptyTabViewHolder
import com.tallerel.easytradegame.ui.view.main.charts.tabs.TabViewHolder
import com.tallerel.easytradegame.ui.view.main.charts.tabs.TicketTabViewHolder
import com.tallerel.easytradegame.ui.view.main.popups.NegativeDealClosedFragment
import com.tallerel.easytradegame.ui.view.main.popups.NeutralDealClosedFragment
import com.tallerel.easytradegame.ui.view.main.popups.PositiveDealClosedFragment
import com.tallerel.easytradegame.ui.view.main.popups.WellDoneFragment
import com.tallerel.easytradegame.ui.view.main.popups.WhatRUDoingFragment
import com.tallerel.easytradegame.ui.view.main.popups.productchooser.ProductChooserFragment
import com.tallerel.easytradegame.ui.view.main.popups.riskchooser.RiskChooserFragment
import com.tallerel.easytradegame.ui.view.views.DurationView
import com.tallerel.easytradegame.ui.view.views.ExpirationInfoView
import com.tallerel.easytradegame.ui.view.views.SpotsChart
import com.tallerel.easytradegame.ui.view.views.SpotsChartOverlay
import com.tallerel.easytradegame.ui.view.views.TimerView
import com.tallerel.easytradegame.ui.view.views.TextView as AppTextView
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.EmptyTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel
import com.samskivert.mustache.Mustache
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.RoundedRectangle
import com.takusemba.spotlight.target.CustomTarget
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Every handler looks up its views by id through requireView on each call, and requireView throws
 * when no view exists, so handlers rely on being delivered while the view is alive. Every popup
 * path also casts the activity to PopupRequestListener.
 */
class ChartsFragment : Fragment () {

    /**
     * Koin binding qualified "background". scheduleAtFixedRate runs onTimerTick on one of this
     * executor's threads, not on the main thread.
     */
    private val executor : ScheduledExecutorService by inject("background")

    /**
     * Read only when building notification titles and text, where a missing map or key yields
     * null.
     */
    private val localizationRepository : LocalizationRepository by inject()

    /**
     * Fills the "value" placeholder in the localized notification patterns.
     */
    private val mustacheCompiler : Mustache.Compiler by inject()

    /**
     * Handle of the repeating countdown tick. It is assigned in onViewCreated and cancelled in
     * onDestroyView, so each view gets its own tick. onDestroyView relies on onViewCreated having
     * run first, because reading an unset lateinit throws.
     */
    private lateinit var timerFuture : ScheduledFuture<*>

    /**
     * Created in onCreate and fed every activity result from onActivityResult. Without that
     * forwarding, the share callback registered below never fires.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Bound to the fragment, not the view, so it lives across view recreation. shareToFB checks
     * canShow before each show.
     */
    private lateinit var shareDialog: ShareDialog

    /**
     * Koin sharedViewModel takes the instance from the host activity, so every fragment of that
     * activity asking for it gets the same model and state.
     */
    private val model : ChartsViewModel by sharedViewModel()

    /**
     * Also activity-scoped. In this class it is used only by the Top Brokers links inside the
     * spotlight tips.
     */
    internal val mainModel : MainViewModel by sharedViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create();

        shareDialog = ShareDialog(this);

        // Only a successful share reaches the model, through returnedFromFB. Cancel and error have
        // empty bodies, so the model hears nothing in those cases.
        shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result?) {
                        model.returnedFromFB();
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException?) {
                    }

                })

    }

    /**
     * Inflated with attachToRoot false; the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? = inflater.inflate(R.layout.fragment_charts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Each control only forwards the tap to the model. Labels, enabled state and icons come
        // back through LiveData in showControls and the button-state handlers.
        requireView().findViewById<TextView>(R.id.tvProductButton)
            .setOnClickListener { model.productButtonClicked() }

        requireView().findViewById<AppTextView>(R.id.tvRiskButton)
            .setOnClickListener { model.riskButtonClicked() }

        requireView().findViewById<RelativeLayout>(R.id.rlDealTime)
            .setOnClickListener { model.timeButtonClicked() }

        requireView().findViewById<RelativeLayout>(R.id.rlUp)
            .setOnClickListener { model.upButtonClicked() }

        requireView().findViewById<RelativeLayout>(R.id.rlDown)
            .setOnClickListener { model.downButtonClicked() }

        requireView().findViewById<RelativeLayout>(R.id.rlClose)
            .setOnClickListener { model.stopButtonClicked() }

        requireView().findViewById<ImageView>(R.id.ivShare)
                .setOnClickListener { model.shareClicked() }

        requireView().findViewById<ImageView>(R.id.ivShareViaFB)
                .setOnClickListener { model.shareToFBClicked() }

        // The executor is set on the chart before its observers are registered below.
        requireView().findViewById<SpotsChart>(R.id.scChart)
            .setExecutor(executor)

        // The chart calls back with the current spot's screen position and label; onChartUpdated
        // moves the overlay labels to match.
        requireView().findViewById<SpotsChart>(R.id.scChart)
            .setChangeListener(this::onChartUpdated)

        // Starts with zero delay and repeats every TIMER_TICK_PERIOD ms. Fixed-rate runs never
        // overlap; if one run overruns, the next starts late.
        timerFuture = executor.scheduleAtFixedRate(
            { onTimerTick() },
            0,
            TIMER_TICK_PERIOD,
            TimeUnit.MILLISECONDS
        )

        // model's live data for fragment itself

        model.visibleTabsLiveData
            .observe(viewLifecycleOwner, this::showTabs)

        // Like the tabs observer just above, every observer in this block is owned by
        // viewLifecycleOwner. They detach in onDestroyView, and the next view registers fresh
        // ones.
        model.controlsStateLiveData
            .observe(viewLifecycleOwner, this::showControls)

        model.dealSizeLiveData
            .observe(viewLifecycleOwner, this::showDealSize)

        // Spot series and number format go straight to the chart through method references,
        // without passing through fragment code.
        model.spotsLiveData
            .observe(viewLifecycleOwner, requireView().findViewById<SpotsChart>(R.id.scChart)::show)

        model.currentSpotLiveData
            .observe(viewLifecycleOwner, this::showSpot)

        model.spotsFormatLiveData
            .observe(viewLifecycleOwner, requireView().findViewById<SpotsChart>(R.id.scChart)::changeSpotsFormat)

        // The deal spot pair feeds both the chart lines and the colors in showDealSpots.
        model.dealSpotsLiveData
            .observe(viewLifecycleOwner, this::showDealSpots)

        // Each button state carries enabled and loading flags; see the enable handlers for the
        // null fallback.
        model.upButtonStateLiveData
            .observe(viewLifecycleOwner, this::enableOpenCallDealButton)

        model.downButtonStateLiveData
            .observe(viewLifecycleOwner, this::enableOpenPutDealButton)

        model.closeButtonStateLiveData
            .observe(viewLifecycleOwner, this::enableCloseDealButton)

        // The open-deal and close-deal groups are toggled by two separate LiveData sources.
        model.openDealButtonsVisibilityLiveData
            .observe(viewLifecycleOwner, this::showOpenDealButtons)

        model.closeDealButtonsVisibilityLiveData
            .observe(viewLifecycleOwner, this::showCloseDealButtons)

        model.messageLiveData
            .observe(viewLifecycleOwner, this::showMessage)

    }

    /**
     * These observers use the fragment itself as owner, not the view lifecycle, so they stay
     * registered until the fragment is destroyed. Most payloads are Event wrappers, so content
     * already handled is not acted on again when LiveData redelivers its last value.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        model.productChoiceEventLiveData
            .observe(this, this::showProductChooserPopup)

        model.riskChoiceEventLiveData
            .observe(this, this::showRiskChoiceMenu)

        model.dealClosedEventLiveData
            .observe(this, this::showDealClosedPopup)

        model.wellDoneTipEventLiveData
            .observe(this, this::showWellDoneTipPopup)

        model.whatRUDoingTipEventLiveData
            .observe(this, this::showWhatRUDoingTipPopup)

        model.loadingStateLiveData
            .observe(this, this::showLoading)

        // The payload is ignored. Any value delivered triggers a reset, including the latest value
        // that LiveData hands to an observer when it becomes active.
        model.proposalsResetRequiredLiveData
            .observe(this, this::resetProposals)

        // Toggles between the trading layout and the market-closed message.
        model.marketClosedLiveData
            .observe(this, this::showMarketClosed)

        // Both share paths consume an Event, so a share starts at most once per emission.
        model.shareEventLiveData.observe(this, this::share)

        model.shareToFBLiveData.observe(this, this::shareToFB)

    }

    /**
     * Runs after onViewCreated, so the view exists. The tip subscriptions are postponed to the
     * first global layout pass.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {

        super.onViewStateRestored(savedInstanceState)

        val view = requireView()

        view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val view = requireView()

                        // The listener removes itself on its first callback, so the subscriptions
                        // below happen once for this view instead of on every later layout pass.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        // tip events are observed once the layout is ready, so the tip targets have their sizes

                        model.tipEventLiveData
                                .observe(this@ChartsFragment, Observer<Event<TipType>> { showTip(it) })

                        // Each of these handlers consumes its Event once, and the Boolean-typed
                        // tips also need a true payload before anything is shown.
                        model.newRisksTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::showNewRisksNotification)

                        model.newInstrumentsTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::showNewInstrumentsNotification)

                        model.tabsUnlockedTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::showUnlockedTabsTip)

                        model.tenUnlockedAchievementsTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::show10UnlockedAchievementsTip)

                        model.threeProfitableDealsTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::show3ProfitableDealsTip)

                        model.fiveProfitableDealsTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::show5ProfitableDealsTip)

                        model.tenTradesTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::show10TradesTip)

                        model.leaderBoardRankUpgradeTipLiveData
                                .observe(this@ChartsFragment, this@ChartsFragment::showLeaderBoardRankUpgradeTip)

                    }
                })

    }

    /**
     * Every result goes to the Facebook callback manager, which routes share results to the
     * callback registered in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    override fun onDestroyView() {

        // cancel(false) lets a tick that is already running finish and stops all later ones. The
        // executor itself is not shut down here.
        timerFuture.cancel(false)

        super.onDestroyView()

    }

    /**
     * Entry points that pass a choice straight to the model. A null id or risk is forwarded
     * unchanged for the model to interpret.
     */
    fun onProductSelected(productId : Int?) {
        model.productSelected(productId)
    }

    fun onRiskSelected(risk : Double?) {
        model.riskSelected(risk)
    }

    /**
     * Forwards to the model's closeClicked with no local state change.
     */
    fun onCloseClicked() {
        model.closeClicked()
    }

    // private functions

    private fun onChartUpdated(currentSpotViewPosition : MPPointD?, currentSpotLabel : String?) {

        // This runs from the chart's change listener, so the overlay lookup is null-safe. The chart
        // posts it, so it can come after the view is gone (a rotation).
        val root = view ?: return

        // The lookup is null-safe, so a layout without the overlay is skipped instead of crashing.
        root.findViewById<SpotsChartOverlay>(R.id.scoOverlay)
            ?.showCurrentSpot(currentSpotViewPosition,currentSpotLabel)

        // The open-spot label is placed from the chart's label params for the first value of the
        // first pair in dealSpotsLiveData, read synchronously. For example, a pair ((1.2345,
        // POSITIVE), …) passes 1.2345f; with no deal spots the argument is null.
        root.findViewById<SpotsChartOverlay>(R.id.scoOverlay)
            ?.showOpenSpot(
                root.findViewById<SpotsChart>(R.id.scChart)
                    .getLabelParams(model.dealSpotsLiveData.value?.first?.first?.toFloat())
            )

    }

    /**
     * Reads nothing from the model. Each view counts down to the expirationTime that showControls
     * last assigned to it.
     */
    private fun onTimerTick() {

        requireView().findViewById<TimerView>(R.id.tvTimer)
            .updateTimer()

        requireView().findViewById<ExpirationInfoView>(R.id.eivExpirationInfo)
            .updateTimer()

    }

    /**
     * Rebuilds the tab row from scratch on each emission: old holders are released, all children
     * are removed, then one view is inflated per supported item. tabsInfo.second is the selected
     * index, so items [Ticket, Deal, Empty] with second = 1 bind only the Deal tab as selected. A
     * null tabsInfo leaves the row empty.
     */
    private fun showTabs(tabsInfo : Pair<List<TabViewModel>,Int>?) {

        // The cast holds because only this method adds children here and it always tags them with
        // a holder. Each holder is released before its view is removed, so it can clean up while
        // the view still exists.
        for (i in 0 until requireView().findViewById<LinearLayout>(R.id.llTabs).childCount) {
            val child = requireView().findViewById<LinearLayout>(R.id.llTabs).getChildAt(i)
            val tabViewHolder = child.getTag() as TabViewHolder
            tabViewHolder.release()
        }

        requireView().findViewById<LinearLayout>(R.id.llTabs).removeAllViews()

        tabsInfo?.let { tabsInfo ->
            with(requireView().findViewById<LinearLayout>(R.id.llTabs)) {

                val inflater= LayoutInflater.from(context)

                // An item matching none of the three types gets no view, but its index still
                // counts, so the selected index refers to positions in the list, not in the row.
                tabsInfo.first.forEachIndexed { i,item ->
                    when (item) {
                        is EmptyTabViewModel -> {
                            // The parent is passed only for layout params (attach false); addView
                            // attaches the view below.
                            val itemView = inflater.inflate(R.layout.item_tabs_empty, findViewById<LinearLayout>(R.id.llTabs), false)
                            // The holder is stored as the view's tag so the next showTabs call can
                            // find it and release it.
                            itemView.tag = EmptyTabViewHolder(itemView, model)
                                    .bind(item)
                            addView(itemView)
                        }
                        is TicketTabViewModel -> {
                            val itemView = inflater.inflate(R.layout.item_tabs_ticket, findViewById<LinearLayout>(R.id.llTabs), false)
                            // Ticket and deal holders also get viewLifecycleOwner and a selected
                            // flag; empty holders get neither.
                            itemView.tag = TicketTabViewHolder(itemView, viewLifecycleOwner, model)
                                    .bind(item, i == tabsInfo.second)
                            addView(itemView)
                        }
                        is DealTabViewModel -> {
                            val itemView = inflater.inflate(R.layout.item_tabs_deal, findViewById<LinearLayout>(R.id.llTabs), false)
                            itemView.tag = DealTabViewHolder(itemView, viewLifecycleOwner, model)
                                    .bind(item, i == tabsInfo.second)
                            addView(itemView)
                        }
                    }

                }

            }
        }

    }

    /**
     * A null state blanks every control: the product label is cleared, risk and duration receive
     * null, both buttons are disabled and both icons are removed.
     */
    private fun showControls(controlsState: ControlsState?) {

        // show product and risk values on buttons, and time till the closest expiration date

        requireView().findViewById<TextView>(R.id.tvProductButton)
            .text = controlsState?.productName

        // The risk is formatted with R.string.precision_risk and handed to the custom text view as
        // the "value" entry; a null risk passes null instead of a map.
        requireView().findViewById<AppTextView>(R.id.tvRiskButton)
            .showText(controlsState?.risk?.let { mapOf("value" to getString(R.string.precision_risk, it)) })

        requireView().findViewById<DurationView>(R.id.dvDuration)
            .showDuration(controlsState?.durationInSec)

        // Both countdown views get the new expiration time before the updateTimer(true) calls
        // below, so they show it immediately instead of at the next 500 ms tick.
        requireView().findViewById<TimerView>(R.id.tvTimer)
            .expirationTime = controlsState?.expirationTime

        requireView().findViewById<ExpirationInfoView>(R.id.eivExpirationInfo)
            .expirationTime = controlsState?.expirationTime

        requireView().findViewById<TimerView>(R.id.tvTimer)
            .updateTimer(true)

        requireView().findViewById<ExpirationInfoView>(R.id.eivExpirationInfo)
            .updateTimer(true)

        // update button availability and the related image of product and risk views

        requireView().findViewById<TextView>(R.id.tvProductButton)
            .isEnabled = controlsState?.productButtonState?.first ?: false

        // The icon follows the enabled state just set. Disabled gives no icon. Enabled with
        // productButtonState.second true gives the caret, false gives the lock. For example,
        // (true, false) shows a clickable button with a lock.
        var imageValue: Int? =
            if (!requireView().findViewById<TextView>(R.id.tvProductButton).isEnabled)
                null
            else
                if (controlsState?.productButtonState?.second ?: false)
                    R.drawable.ic_caret_down
                else
                    R.drawable.ic_lock_alt

        // The drawable is resolved with the image view's own context, so it uses that view's
        // theme.
        var imageDrawable: Drawable? =
            if (imageValue == null)
                null
            else
                ContextCompat.getDrawable(requireView().findViewById<ImageView>(R.id.ivProductButton).context, imageValue)

        requireView().findViewById<ImageView>(R.id.ivProductButton)
                .setImageDrawable(imageDrawable)

        // Same enabled-then-icon rule as the product button, driven by riskButtonState.
        requireView().findViewById<AppTextView>(R.id.tvRiskButton)
            .isEnabled = controlsState?.riskButtonState?.first ?: false

        imageValue =
                if (!requireView().findViewById<AppTextView>(R.id.tvRiskButton).isEnabled)
                    null
                else
                    if (controlsState?.riskButtonState?.second ?: false)
                        R.drawable.ic_caret_down
                    else
                        R.drawable.ic_lock_alt

        imageDrawable =
                if (imageValue == null)
                    null
                else
                    ContextCompat.getDrawable(requireView().findViewById<ImageView>(R.id.ivRiskButton).context, imageValue)

        requireView().findViewById<ImageView>(R.id.ivRiskButton)
                .setImageDrawable(imageDrawable)

    }

    /**
     * The text view receives "value", formatted with R.string.precision_deal_size, and "currency".
     * Null params pass null and clear it.
     */
    private fun showDealSize(dealSizeParams: DealSizeParams?) {

        requireView().findViewById<AppTextView>(R.id.tvDealSize)
                .showText(
                        dealSizeParams?.let {
                            mapOf(
                                    "value" to getString(R.string.precision_deal_size, dealSizeParams.dealSizeValue),
                                    "currency" to dealSizeParams.dealSizeCurrency
                            )
                        }
                )

    }

    /**
     * The spot string is passed unformatted as "value"; null clears the rate.
     */
    private fun showSpot(spot: String?) {
        requireView().findViewById<AppTextView>(R.id.tvRate)
                .showText(spot?.let {
                    mapOf("value" to spot)
                })
    }

    /**
     * The whole pair, or null, goes to the chart for its lines. Only the first pair's color is
     * used below, for the open-spot label and the close button.
     */
    private fun showDealSpots(dealSpots : Pair<Pair<Double,UIColor>,Pair<Double,UIColor>>?) {

        requireView().findViewById<SpotsChart>(R.id.scChart)
            .showSpotLines(dealSpots)

        dealSpots?.first?.second?.let { openSpotUIColor ->

            requireView().findViewById<SpotsChartOverlay>(R.id.scoOverlay)
                .changeOpenSpotColor(openSpotUIColor) // changes color of the open spot label

            // The when is an expression, so it must cover every UIColor value. Adding a value
            // stops this from compiling until it has a background.
            requireView().findViewById<RelativeLayout>(R.id.rlClose)
                .setBackgroundResource(
                    when (openSpotUIColor) {
                        UIColor.POSITIVE -> R.drawable.background_green_light_button
                        UIColor.NEUTRAL -> R.drawable.background_gray_button
                    }
                )

        }

    }

    private fun enableOpenCallDealButton(buttonState : ButtonState?) {
        // A null state falls back to disabled with no spinner; the two handlers below use the same
        // fallback.
        val bs = buttonState ?: ButtonState(false, false)
        requireView().findViewById<RelativeLayout>(R.id.rlUp).isEnabled = bs.isEnabled
        // GONE removes the spinner from layout entirely while nothing is loading.
        requireView().findViewById<ProgressBar>(R.id.pbUpLoading).visibility = if (bs.isLoading) View.VISIBLE else View.GONE
    }

    private fun enableOpenPutDealButton(buttonState : ButtonState?) {
        val bs = buttonState ?: ButtonState(false, false)
        requireView().findViewById<RelativeLayout>(R.id.rlDown).isEnabled = bs.isEnabled
        requireView().findViewById<ProgressBar>(R.id.pbDownLoading).visibility = if (bs.isLoading) View.VISIBLE else View.GONE
    }

    private fun enableCloseDealButton(buttonState : ButtonState?) {
        val bs = buttonState ?: ButtonState(false, false)
        requireView().findViewById<RelativeLayout>(R.id.rlClose).isEnabled = bs.isEnabled
        requireView().findViewById<ProgressBar>(R.id.pbCloseLoading).visibility = if (bs.isLoading) View.VISIBLE else View.GONE
    }

    private fun showOpenDealButtons(needToShow : Boolean?) {
        // INVISIBLE keeps the group's space, so the surrounding layout does not shift when it
        // hides. Null counts as hidden.
        requireView().findViewById<LinearLayout>(R.id.llOpenDealButtons).visibility =
                if (needToShow == true) View.VISIBLE else View.INVISIBLE
    }

    private fun showCloseDealButtons(needToShow : Boolean?) {
        requireView().findViewById<LinearLayout>(R.id.llCloseDealButtons).visibility =
                if (needToShow == true) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The event is consumed once. If it yields null, ?.let skips everything and no chooser opens.
     */
    private fun showRiskChoiceMenu(event: Event<Int?>?) {

        event?.getContentIfNotHandled()?.let { productId ->

            val popupActivityLink = activity as PopupRequestListener

            val fragment = RiskChooserFragment.newFragment(productId)
            // Sets this fragment as target so the chooser can reach it, with the risks of this product.
            // The activity must implement PopupRequestListener or the cast throws.
            fragment.setTargetFragment(this, 0)
            popupActivityLink.showPopup(fragment)

        }

    }

    /**
     * The Snackbar is anchored on the root scroll view and shown once per event for LENGTH_LONG.
     */
    private fun showMessage(event: Event<String>?) {

        event?.getContentIfNotHandled()?.let { text ->

            Snackbar.make(
                requireView().findViewById<ScrollView>(R.id.svRoot),
                text,
                Snackbar.LENGTH_LONG
            ).show()

        }


    }

    /**
     * Acts on the Boolean from handleIfNotHandled instead of the payload, so the Any? content,
     * which may be null, is never read. The fragment is set as target so the chooser can reach it.
     */
    private fun showProductChooserPopup(event : Event<Any?>?) {

        event?.let {

            val hasAction = event.handleIfNotHandled()

            if (hasAction) {

                val popupActivityLink = activity as PopupRequestListener

                val fragment = ProductChooserFragment.newFragment()
                fragment.setTargetFragment(this, 0)
                popupActivityLink.showPopup(fragment)

            }

        }

    }

    /**
     * Picks one of three popups. Profit above 0 gives the positive popup. Otherwise a closeState
     * premium above 0 gives the neutral one, and anything else gives the negative one. For
     * example, profit 0 with premium 5 is neutral; profit -3 with premium 0 is negative. The !!
     * operators throw NullPointerException when a value they reach is null.
     */
    private fun showDealClosedPopup(event : Event<OptionDeal?>?) {

        event?.getContentIfNotHandled()?.let { dealClosed ->

            val popupActivityLink = activity as PopupRequestListener

            val fragment =
                if (dealClosed.profitAmountAccBaseCurrency!! > 0) {
                    PositiveDealClosedFragment.newFragment(dealClosed)
                } else {
                    if (dealClosed.closeState!!.premiumAmountAccBaseCurrency!! > 0) {
                        NeutralDealClosedFragment.newFragment(dealClosed)
                    } else {
                        NegativeDealClosedFragment.newFragment(dealClosed)
                    }
                }
            popupActivityLink.showPopup(fragment)

        }

    }

    /**
     * Receives the opened deal. Unlike the choosers, no target fragment is set.
     */
    private fun showWellDoneTipPopup(event : Event<OptionDeal>?) {

        event?.getContentIfNotHandled()?.let { dealOpened ->

            val popupActivityLink = activity as PopupRequestListener

            val fragment = WellDoneFragment.newFragment(dealOpened)
            popupActivityLink.showPopup(fragment)

        }

    }

    /**
     * Same handled-flag pattern as the product chooser; the payload is ignored and the fragment
     * becomes the popup's target.
     */
    private fun showWhatRUDoingTipPopup(event : Event<Any?>?) {

        event?.let {

            val hasAction = event.handleIfNotHandled()

            if (hasAction) {

                val popupActivityLink = activity as PopupRequestListener

                val fragment = WhatRUDoingFragment.newFragment()
                fragment.setTargetFragment(this, 0)
                popupActivityLink.showPopup(fragment)

            }

        }

    }

    /**
     * At most one loading overlay is visible: the one named by the state. Null, ALL_LOADED or any
     * other value hides all three.
     */
    private fun showLoading(showState : LoadingState?) {

        when (showState ?: LoadingState.ALL_LOADED) {

            LoadingState.TABS_LOADING -> {

                requireView().findViewById<RelativeLayout>(R.id.rlTabsLoading).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlControlsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlChartLoading).visibility = View.GONE

            }

            LoadingState.CONTROLS_LOADING -> {

                requireView().findViewById<RelativeLayout>(R.id.rlTabsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlControlsLoading).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlChartLoading).visibility = View.GONE

            }

            LoadingState.CHART_LOADING -> {

                requireView().findViewById<RelativeLayout>(R.id.rlTabsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlControlsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlChartLoading).visibility = View.VISIBLE

            }

            else -> {

                requireView().findViewById<RelativeLayout>(R.id.rlTabsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlControlsLoading).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlChartLoading).visibility = View.GONE

            }

        }

    }

    /**
     * The payload is only a trigger.
     */
    private fun resetProposals(ignore : Any?) {

        model.resetProposals()

    }

    /**
     * The closed layout is shown only when the fragment is resumed and the value is true. Any
     * other case restores the trading layout, including null or a true value that arrives while
     * not resumed. The log lines fire only when the message's visibility actually changes.
     */
    private fun showMarketClosed(needToShow : Boolean?) {

        if (isResumed == true && needToShow == true) {

            if (requireView().findViewById<AppTextView>(R.id.tvMarketClosed).visibility != View.VISIBLE) {

                Log.d(ChartsFragment::class.java.simpleName, "Market closed message shown")

            }

            requireView().findViewById<LinearLayout>(R.id.llDealSize).visibility = View.GONE

            requireView().findViewById<RelativeLayout>(R.id.rlChart).visibility = View.GONE

            requireView().findViewById<RelativeLayout>(R.id.rlTradeButtons).visibility = View.GONE

            requireView().findViewById<AppTextView>(R.id.tvRate).visibility = View.GONE

            requireView().findViewById<AppTextView>(R.id.tvMarketClosed).visibility = View.VISIBLE

            // All loading overlays are hidden so none covers the closed message.
            showLoading(LoadingState.ALL_LOADED)

        } else {

            if (requireView().findViewById<AppTextView>(R.id.tvMarketClosed).visibility == View.VISIBLE) {

                Log.d(ChartsFragment::class.java.simpleName, "Market closed message hidden")

            }

            requireView().findViewById<LinearLayout>(R.id.llDealSize).visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlChart).visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlTradeButtons).visibility = View.VISIBLE

            requireView().findViewById<AppTextView>(R.id.tvRate).visibility = View.VISIBLE

            requireView().findViewById<AppTextView>(R.id.tvMarketClosed).visibility = View.GONE

        }

    }

    /**
     * The model's intent is started as-is, once per event.
     */
    private fun share(intentEvent : Event<Intent>?) {

        intentEvent?.getContentIfNotHandled()?.let { intent ->

            startActivity(intent)

        }

    }

    /**
     * When canShow is false, the event is still consumed and nothing is shown.
     */
    private fun shareToFB(shareContentEvent: Event<ShareContent<*,*>>?) {

        shareContentEvent?.getContentIfNotHandled()?.let { shareContent ->

            if (shareDialog.canShow(shareContent)) {

                shareDialog.show(shareContent)

            }

        }

    }

    // spotlight tips and notifications

    internal fun showTip(tipTypeEvent : Event<TipType>?) {

        // Maps each tip type to an overlay layout, a target view and a corner radius: 8 for the
        // open-deal buttons, 0 for square corners on the tab row, and 4 for the rest. The event is
        // consumed once.
        tipTypeEvent?.getContentIfNotHandled()?.let { tipType ->

            when (tipType) {

                TipType.UP_DOWN -> {

                    val view = requireView().findViewById<LinearLayout>(R.id.llOpenDealButtons)
                    showTip(R.layout.view_tip_up_down, view, 8f)

                } // TipType.UP_DOWN

                // The general and specific instrument tips both spotlight the product button and
                // differ only in layout.
                TipType.UNLOCK_INSTRUMENTS -> {

                    val view = requireView().findViewById<TextView>(R.id.tvProductButton)
                    showTip(R.layout.view_tip_unlock_instruments, view, 4f)

                } // TipType.UNLOCK_INSTRUMENTS

                // The general and specific risk tips both spotlight the risk button with different
                // layouts.
                TipType.UNLOCK_RISKS -> {

                    val view = requireView().findViewById<AppTextView>(R.id.tvRiskButton)
                    showTip(R.layout.view_tip_unlock_risks, view, 4f)

                } // TipType.UNLOCK_RISKS

                TipType.DEAL_TIME -> {

                    val view = requireView().findViewById<RelativeLayout>(R.id.rlDealTime)
                    showTip(R.layout.view_tip_deal_time, view, 4f)
                } // TipType.DEAL_TIME

                TipType.UNLOCK_TABS -> {

                    val view = requireView().findViewById<LinearLayout>(R.id.llTabs)
                    showTip(R.layout.view_tip_unlock_tabs, view, 0f)

                } // TipType.UNLOCK_TABS

                TipType.UNLOCK_SPECIFIC_INSTRUMENT -> {

                    val view = requireView().findViewById<TextView>(R.id.tvProductButton)
                    showTip(R.layout.view_tip_unlock_specific_instrument, view, 4f)

                } // TipType.UNLOCK_SPECIFIC_INSTRUMENT

                TipType.UNLOCK_SPECIFIC_RISK -> {

                    val view = requireView().findViewById<AppTextView>(R.id.tvRiskButton)
                    showTip(R.layout.view_tip_unlock_specific_risk, view, 4f)

                } // TipType.UNLOCK_SPECIFIC_RISK

            }

        } // tipTypeEvent?.getContentIfNotHandled()?.let

    } // showTip(tipTypeEvent : Event<TipType>?)

    /**
     * The shape takes the target's current height and width, which are 0 before layout, so the tip
     * observers wait for the first global layout. Duration 0 on both spotlight and target turns
     * off animation, and a touch outside closes the overlay.
     */
    private fun showTip(layout: Int, target: View, radius: Float) {

        val spotlight = Spotlight
            .with(requireActivity())
            .setOverlayColor(R.color.blackDarkTranslucent)
            .setDuration(0)

        val customTarget = CustomTarget.Builder(requireActivity())
            .setPoint(target)
            .setShape(RoundedRectangle(target.height.toFloat(), target.width.toFloat(), radius))
            .setOverlay(layout)
            .setDuration(0)
            .build()

        spotlight
            .setTargets(customTarget)
            .setClosedOnTouchedOutside(true)
            .start()

    } // showTip(layout: Int, target: View, radius: Float)

    /**
     * Posts a system notification built from a localized pattern with the risk in "value",
     * formatted "%.0f" in the default locale with half-up rounding, so 12.7 becomes "13". A
     * missing pattern gives null content and a missing title gives a null title. Any exception is
     * logged, not thrown.
     */
    @SuppressLint("InflateParams")
    internal fun showNewRisksNotification(risk : Event<Double>?) {

        risk?.getContentIfNotHandled()?.let { beginRisk ->

            try {
                val newRisksDescription = localizationRepository.localization?.get("pattern_new_risks_description")
                val content = if (newRisksDescription == null)
                    null
                else
                    mustacheCompiler
                            .compile(newRisksDescription)
                            .execute(
                                    mapOf("value" to "%.0f".format(beginRisk))
                            )

                // Posts on channel id "default". On Android 8 and later that channel must exist
                // for the notification to appear.
                val builder = NotificationCompat.Builder(requireActivity(), "default")
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle(localizationRepository.localization?.get("label_new_risks_title"))
                        .setContentText(content)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // The fixed id 2000 makes a later new-risks notification replace the earlier one.
                // It differs from the instruments id 1000, so both can show at once.
                with(NotificationManagerCompat.from(requireActivity())) {
                    notify(2000, builder.build())
                }

                Log.d(ChartsFragment::class.java.simpleName, "Displayed New Risks Unlocked notification with Risk value $beginRisk")
            } catch (e : Exception) {
                Log.e(ChartsFragment::class.java.simpleName, "General exception caught while trying to display New Risks Unlocked notification: $e")
            }

        }

    } // showNewRisksNotification(risk : Event<Double>?)

    /**
     * Same flow as the risks notification. Symbols are joined with ", ", so ["A", "B"] becomes "A,
     * B", and an empty list gives an empty value. The fixed id 1000 replaces any previous
     * instruments notification.
     */
    @SuppressLint("InflateParams")
    internal fun showNewInstrumentsNotification(instruments : Event<List<String>>?) {

        instruments?.getContentIfNotHandled()?.let { symbols ->

            try {
                val newInstrumentsUnlockedDescription = localizationRepository.localization?.get("pattern_new_instruments_description")
                val content = if (newInstrumentsUnlockedDescription == null)
                    null
                else
                    mustacheCompiler
                            .compile(newInstrumentsUnlockedDescription)
                            .execute(
                                    mapOf("value" to symbols.joinToString(", "))
                            )

                val builder = NotificationCompat.Builder(requireActivity(), "default")
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle(localizationRepository.localization?.get("label_new_instruments_title"))
                        .setContentText(content)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                with(NotificationManagerCompat.from(requireActivity())) {
                    notify(1000, builder.build())
                }

                Log.d(ChartsFragment::class.java.simpleName, "Displayed New Instruments Unlocked notification with symbols ${symbols.joinToString(", ")}")
            } catch (e : Exception) {
                Log.e(ChartsFragment::class.java.simpleName, "General exception caught while trying to display New Instruments Unlocked notification: $e")
            }

        }

    } // showNewInstrumentsNotification(instruments : Event<List<String>>?)

    @SuppressLint("InflateParams")
    internal fun showUnlockedTabsTip(ignore : Event<Boolean>?) {

        // TODO : implement Tabs Unlocked popup

        Log.d(ChartsFragment::class.java.simpleName, "Displaying Tabs Unlocked popup is not yet implemented")

    } // showUnlockedTabsTip(Event<Boolean>?)

    /**
     * Shows the tip only for a true payload; false is consumed and dropped. It spotlights the risk
     * button with an overlay inflated without a parent, which the lint suppression covers, because
     * the spotlight attaches it later.
     */
    @SuppressLint("InflateParams")
    internal fun show10UnlockedAchievementsTip(unlockedAchievements: Event<Boolean>?) {

        unlockedAchievements?.getContentIfNotHandled()?.takeIf { it }?.let { ignore ->

            val spotlight = Spotlight
                    .with(requireActivity())
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)

            val customTarget = CustomTarget.Builder(requireActivity())
                    .setPoint(requireView().findViewById<AppTextView>(R.id.tvRiskButton))
                    .setShape(RoundedRectangle(requireView().findViewById<AppTextView>(R.id.tvRiskButton).height.toFloat(), requireView().findViewById<AppTextView>(R.id.tvRiskButton).width.toFloat(), 4f))
                    .setOverlay(
                            LayoutInflater.from(requireContext()).inflate(R.layout.view_tip_top_brokers_10_achievements_unlocked, null, false)
                                    .also {
                                        // The listener captures spotlight, which is built before
                                        // the target, so it can close its own overlay after
                                        // calling mainModel. Failures inside are logged, not
                                        // propagated.
                                        it.findViewById<AppTextView>(R.id.tvTopBrokers).setOnClickListener {
                                            try {
                                                mainModel.trustedBrokersClicked()
                                                spotlight.closeSpotlight() // closes spotlight overlay
                                            } catch (e: Exception) {
                                                Log.e(ChartsFragment::class.java.simpleName, "General exception caught in Top Brokers on click listener: $e")
                                            }
                                        }
                                    }
                    )
                    .setDuration(0)
                    .build()

            spotlight
                    .setTargets(customTarget)
                    .setClosedOnTouchedOutside(true)
                    .start()

            Log.d(ChartsFragment::class.java.simpleName, "Displayed 10 Unlocked Achievements Popup")

        }

    } // show10UnlockedAchievementsTip(Event<Boolean>?)

    /**
     * A copy of the 10-achievements tip that differs only in overlay layout and log text. The five
     * Top Brokers tips share this code, so a change has to be repeated in each.
     */
    @SuppressLint("InflateParams")
    internal fun show3ProfitableDealsTip(profitableDeals: Event<Boolean>?) {

        profitableDeals?.getContentIfNotHandled()?.takeIf { it }?.let { ignore ->

            val spotlight = Spotlight
                    .with(requireActivity())
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)

            val customTarget = CustomTarget.Builder(requireActivity())
                    .setPoint(requireView().findViewById<AppTextView>(R.id.tvRiskButton))
                    .setShape(RoundedRectangle(requireView().findViewById<AppTextView>(R.id.tvRiskButton).height.toFloat(), requireView().findViewById<AppTextView>(R.id.tvRiskButton).width.toFloat(), 4f))
                    .setOverlay(
                            LayoutInflater.from(requireContext()).inflate(R.layout.view_tip_top_brokers_3_profitable_trades, null, false)
                                    .also {
                                        // Same Top Brokers click handling: notify mainModel, close
                                        // this spotlight and log any exception.
                                        it.findViewById<AppTextView>(R.id.tvTopBrokers).setOnClickListener {
                                            try {
                                                mainModel.trustedBrokersClicked()
                                                spotlight.closeSpotlight() // closes spotlight overlay
                                            } catch (e: Exception) {
                                                Log.e(ChartsFragment::class.java.simpleName, "General exception caught in Top Brokers on click listener: $e")
                                            }
                                        }
                                    }
                    )
                    .setDuration(0)
                    .build()

            spotlight
                    .setTargets(customTarget)
                    .setClosedOnTouchedOutside(true)
                    .start()

            Log.d(ChartsFragment::class.java.simpleName, "Displayed 3 Profitable Deals Popup")

        }

    } // show3ProfitableDealsTip(Event<Boolean>?)

    /**
     * Same flow again, with the five-profitable-trades layout.
     */
    @SuppressLint("InflateParams")
    internal fun show5ProfitableDealsTip(profitableDeals: Event<Boolean>?) {

        profitableDeals?.getContentIfNotHandled()?.takeIf { it }?.let { ignore ->

            val spotlight = Spotlight
                    .with(requireActivity())
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)

            val customTarget = CustomTarget.Builder(requireActivity())
                    .setPoint(requireView().findViewById<AppTextView>(R.id.tvRiskButton))
                    .setShape(RoundedRectangle(requireView().findViewById<AppTextView>(R.id.tvRiskButton).height.toFloat(), requireView().findViewById<AppTextView>(R.id.tvRiskButton).width.toFloat(), 4f))
                    .setOverlay(
                            LayoutInflater.from(requireContext()).inflate(R.layout.view_tip_top_brokers_5_profitable_trades, null, false)
                                    .also {
                                        it.findViewById<AppTextView>(R.id.tvTopBrokers).setOnClickListener {
                                            try {
                                                mainModel.trustedBrokersClicked()
                                                spotlight.closeSpotlight() // closes spotlight overlay
                                            } catch (e: Exception) {
                                                Log.e(ChartsFragment::class.java.simpleName, "General exception caught in Top Brokers on click listener: $e")
                                            }
                                        }
                                    }
                    )
                    .setDuration(0)
                    .build()

            spotlight
                    .setTargets(customTarget)
                    .setClosedOnTouchedOutside(true)
                    .start()

            Log.d(ChartsFragment::class.java.simpleName, "Displayed 5 Profitable Deals Popup")

        }

    } // show5ProfitableDealsTip(Event<Boolean>?)

    /**
     * Same flow, with the ten-trades layout; only a true payload shows it.
     */
    @SuppressLint("InflateParams")
    internal fun show10TradesTip(successfulTrades: Event<Boolean>?) {

        successfulTrades?.getContentIfNotHandled()?.takeIf { it }?.let { ignore ->

            val spotlight = Spotlight
                    .with(requireActivity())
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)

            val customTarget = CustomTarget.Builder(requireActivity())
                    .setPoint(requireView().findViewById<AppTextView>(R.id.tvRiskButton))
                    .setShape(RoundedRectangle(requireView().findViewById<AppTextView>(R.id.tvRiskButton).height.toFloat(), requireView().findViewById<AppTextView>(R.id.tvRiskButton).width.toFloat(), 4f))
                    .setOverlay(
                            LayoutInflater.from(requireContext()).inflate(R.layout.view_tip_top_brokers_10_trades, null, false)
                                    .also {
                                        it.findViewById<AppTextView>(R.id.tvTopBrokers).setOnClickListener {
                                            try {
                                                mainModel.trustedBrokersClicked()
                                                spotlight.closeSpotlight() // closes spotlight overlay
                                            } catch (e: Exception) {
                                                Log.e(ChartsFragment::class.java.simpleName, "General exception caught in Top Brokers on click listener: $e")
                                            }
                                        }
                                    }
                    )
                    .setDuration(0)
                    .build()

            spotlight
                    .setTargets(customTarget)
                    .setClosedOnTouchedOutside(true)
                    .start()

            Log.d(ChartsFragment::class.java.simpleName, "Displayed 10 Trades Popup")

        }

    } // show10TradesTip(Event<Boolean>?)

    /**
     * Same flow, with the leaderboard-upgrade layout; it also spotlights the risk button.
     */
    @SuppressLint("InflateParams")
    internal fun showLeaderBoardRankUpgradeTip(leaderBoardRank: Event<Boolean>?) {

        leaderBoardRank?.getContentIfNotHandled()?.takeIf { it }?.let { ignore ->

            val spotlight = Spotlight
                    .with(requireActivity())
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)

            val customTarget = CustomTarget.Builder(requireActivity())
                    .setPoint(requireView().findViewById<AppTextView>(R.id.tvRiskButton))
                    .setShape(RoundedRectangle(requireView().findViewById<AppTextView>(R.id.tvRiskButton).height.toFloat(), requireView().findViewById<AppTextView>(R.id.tvRiskButton).width.toFloat(), 4f))
                    .setOverlay(
                            LayoutInflater.from(requireContext()).inflate(R.layout.view_tip_top_brokers_leader_board_upgrade, null, false)
                                    .also {
                                        it.findViewById<AppTextView>(R.id.tvTopBrokers).setOnClickListener {
                                            try {
                                                mainModel.trustedBrokersClicked()
                                                spotlight.closeSpotlight() // closes spotlight overlay
                                            } catch (e: Exception) {
                                                Log.e(ChartsFragment::class.java.simpleName, "General exception caught in Top Brokers on click listener: $e")
                                            }
                                        }
                                    }
                    )
                    .setDuration(0)
                    .build()

            spotlight
                    .setTargets(customTarget)
                    .setClosedOnTouchedOutside(true)
                    .start()

            Log.d(ChartsFragment::class.java.simpleName, "Displayed LeaderBoard rank Upgrade Popup")

        }

    } // showLeaderBoardRankUpgradeTip(Event<Boolean>?)

    // companion object

    companion object {

        /**
         * 500 ms gives two countdown refreshes per second.
         */
        private val TIMER_TICK_PERIOD = 500L // in milliseconds

        /**
         * Factory with no arguments; the fragment takes no arguments Bundle.
         */
        fun newFragment() = ChartsFragment()

    }

} // class ChartsFragment
