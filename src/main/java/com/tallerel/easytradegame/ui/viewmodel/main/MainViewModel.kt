/*
 * Backs the main screen by turning balance and status data into display values and one-shot tips,
 * and by turning user taps into Event-wrapped intents, share content and fragment pushes on
 * LiveData for the UI to observe. Construction reads config and localization, queues the charts
 * screen, then asks the base class for a sign-in account. When the account arrives,
 * onSignInAccountReceived creates the Play Games clients that the achievements and leaderboard
 * handlers depend on. Invite and share taps also report to the REST server, and failed Play Games
 * tasks fall back to an interactive sign-in flow.
 */
package com.tallerel.easytradegame.ui.viewmodel.main

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.lifecycle.Transformations

import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.ShareInviteHelper
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.Player
import com.google.android.gms.games.PlayersClient
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.data.models.responses.rest.GetInviteCodeResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.interfaces.main.BalanceInfo
import com.tallerel.easytradegame.ui.interfaces.main.LowBalanceInfo
import com.tallerel.easytradegame.ui.interfaces.main.MainFragmentType
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.samskivert.mustache.Template

import org.greenrobot.eventbus.EventBus

/**
 * Constructor arguments are passed through to AbstractSignInViewModel, and restInterface and
 * localizationRepository are also kept in this class's own fields because the handlers below use
 * them.
 */
class MainViewModel(
    application: Application,
    defaultSignInClient: GoogleSignInClient,
    extraSignInClient: GoogleSignInClient,
    restInterface: RESTInterface,
    eventBus: EventBus,
    statusRepository: StatusRepository,
    configRepository: ConfigRepository,
    localizationRepository: LocalizationRepository
) :
    AbstractSignInViewModel(
        application,
        defaultSignInClient,
        extraSignInClient,
        restInterface,
        eventBus
    ) {

    /**
     * The three Play Games clients stay null until onSignInAccountReceived sets them, so
     * achievementsClicked and leaderboardClicked do nothing before sign-in completes.
     */
    private var achievementsClient: AchievementsClient? = null
    private var leaderBoardsClient: LeaderboardsClient? = null
    private var playerClient: PlayersClient? = null
    /**
     * Created in onSignInAccountReceived, and that same instance is posted on
     * googleGamesPopupsEventLiveData.
     */
    var gamesClient: GamesClient? = null
    private val leaderBoardId: String
    private val restInterface: RESTInterface
    private val localizationRepository: LocalizationRepository
    /**
     * Hold one template and three links, and shareClicked and shareToFBClicked each pick one entry
     * at random, so adding entries widens the choice without other changes.
     */
    private val shareTemplates: List<Template>
    private val shareLinks: List<String>

    val avatarUrlLiveData = NullableLiveData<Uri>()
    private val userBalanceLiveData = statusRepository.balanceLiveData
    /**
     * Maps each balance update to a BalanceInfo built from balance and profit, and a null update
     * to null.
     */
    val balanceInfoLiveData = Transformations.map(userBalanceLiveData) {
        if (it != null)
            BalanceInfo(
                it.balance,
                it.profit
            ) else null
    }
    val openAchievementsEventLiveData = NullableLiveData<Event<Intent>>()
    val openLeaderBoardEventLiveData = NullableLiveData<Event<Intent>>()
    val shareEventLiveData = NullableLiveData<Event<Intent>>()
    val pushEventLiveData = NullableLiveData<Event<MainFragmentType>>()
    val popToRootEventLiveData = NullableLiveData<Event<Any>>()
    val googleGamesPopupsEventLiveData = NullableLiveData<Event<Any>>()
    // Top-up alert type 0: welcome bonus
    val welcomeTipLiveData = Transformations.map(userBalanceLiveData) {
        // The three tip mappings read the same balance updates, and for any given topUpAlertType
        // at most one of them yields an Event carrying the amount. Every other case yields null.
        if (it != null && it.isTopUpAlert && it.topUpAlertType!! == 0.toByte())
            Event(it.topUpAmount!!)
        else
            null
    }
    // Top-up alert types 1, 2 and 3: sharing bonuses
    val shareBonusTipLiveData = Transformations.map(userBalanceLiveData) {
        if (it != null && it.isTopUpAlert && (it.topUpAlertType!! == 1.toByte() || it.topUpAlertType == 2.toByte() || it.topUpAlertType == 3.toByte()))
            Event(it.topUpAmount!!)
        else
            null
    }
    // Top-up alert type 4: invitee bonus
    val inviteeBonusTipLiveData = Transformations.map(userBalanceLiveData) {
        if (it != null && it.isTopUpAlert && it.topUpAlertType!! == 4.toByte())
            Event(it.topUpAmount!!)
        else
            null
    }
    /**
     * Emits only when the status carries a lowBalance value. For example, a status with balance 40
     * and lowBalance 50 yields LowBalanceInfo(40, 50).
     */
    val lowBalanceTipLiveData = Transformations.map(statusRepository.statusLiveData) {
        val lowBalance = it?.lowBalance
        if (it != null && lowBalance != null)
            Event(
                LowBalanceInfo(
                    it.userBalance.balance,
                    lowBalance
                )
            ) else null
    }
    val shareToFBLiveData = NullableLiveData<Event<ShareContent<*, *>>>()
    val messageLiveData = NullableLiveData<Event<String>>()
    val reloadViewEventLiveData = NullableLiveData<Event<Any>>()

    /**
     * The vals declared above without initializers must all be assigned here before any handler
     * runs.
     */
    init {
        this.leaderBoardId = configRepository.config.leaderBoardId
        this.restInterface = restInterface
        this.localizationRepository = localizationRepository
        // Looked up by the same key that inviteClicked reads as plain localized text.
        this.shareTemplates = listOf(localizationRepository.template("label_invite_text"))
        this.shareLinks = listOf(
            configRepository.config.shareLink1,
            configRepository.config.shareLink2,
            configRepository.config.shareLink3
        )
        // Set synchronously, so the charts screen is the starting fragment that the first observer
        // sees.
        pushEventLiveData.value =
            Event(MainFragmentType.CHARTS)
        // Placed last so that the LiveData fields the account callback posts to already exist when
        // it runs.
        requestSignInAccount()
    }

    /**
     * Calls the base implementation first, stores the account for inviteClicked, then builds the
     * Play Games clients from it. The player lookup is asynchronous: on success the avatar URI is
     * posted, and on failure an interactive sign-in is started.
     */
    override fun onSignInAccountReceived(account: GoogleSignInAccount) {
        super.onSignInAccountReceived(account)
        googleAccount = account
        gamesClient = Games.getGamesClient(getApplication<Application>(), account)
        // Uses postValue so it is valid off the main thread, and observers receive the GamesClient
        // itself.
        googleGamesPopupsEventLiveData.postValue(Event(gamesClient!!))
        playerClient = Games.getPlayersClient(getApplication<Application>(), account)
        achievementsClient = Games.getAchievementsClient(getApplication<Application>(), account)
        leaderBoardsClient = Games.getLeaderboardsClient(getApplication<Application>(), account)
        playerClient?.currentPlayer
            ?.addOnSuccessListener { player: Player ->
                avatarUrlLiveData.postValue(player.iconImageUri)
            }
            ?.addOnFailureListener {
                startSignInFlow(AbstractSignInViewModel.SignInMode.INTERACTIVE_ONLY)
            }
    }

    /**
     * Requests the achievements intent and posts it for the UI to start, and a failed request
     * restarts sign-in in interactive mode.
     */
    fun achievementsClicked() {
        achievementsClient?.achievementsIntent
            ?.addOnSuccessListener { intent: Intent ->
                openAchievementsEventLiveData.postValue(Event(intent))
            }
            ?.addOnFailureListener {
                startSignInFlow(AbstractSignInViewModel.SignInMode.INTERACTIVE_ONLY)
            }
    }

    /**
     * Uses the leaderboard id that was read from config at construction.
     */
    fun leaderboardClicked() {
        leaderBoardsClient?.let {
            it.getLeaderboardIntent(leaderBoardId)
                .addOnSuccessListener { intent: Intent ->
                    openLeaderBoardEventLiveData.postValue(Event(intent))
                }
                .addOnFailureListener {
                    startSignInFlow(AbstractSignInViewModel.SignInMode.INTERACTIVE_ONLY)
                }
        }
    }

    /**
     * On a successful response it builds an invite link with referrer details, posts a plain-text
     * share intent and logs analytics. On an error response it posts the server message, or a
     * fallback text, to messageLiveData.
     */
    fun inviteClicked() {
        restInterface.getInviteCode { response: ResponseWrapper<GetInviteCodeResponse> ->
            if (response.isSuccessful) {
                // Generate app invite link
                with(ShareInviteHelper.generateInviteUrl(getApplication<Application>())) {
                    // Optional params
                    googleAccount?.let {
                        setReferrerName(it.displayName)
                        setReferrerCustomerId(it.id)
                        setChannel(it.displayName)
                    }
                    // Reads value directly, so the referrer image is set only if the avatar URI
                    // was already delivered.
                    avatarUrlLiveData.value?.let { setReferrerImageURL(it.toString()) }
                    addParameter("invite_code", response.body!!.inviteCode)
                    shareEventLiveData.postValue(Event(Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        // The text is the localized invite label, a newline, then the generated
                        // link. The referrer fields and invite_code must therefore be added before
                        // this point to appear in the link.
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "${localizationRepository.localization.getValue("label_invite_text")}\n${generateLink()}"
                        )
                    }))
                    // Analytics failures are logged and swallowed, so they cannot affect the share
                    // intent already posted.
                    try {
                        // Log event to facebook and AppsFlyer
                        fbLogger.logEvent("App Invite Sent")
                        AppsFlyerLib.getInstance()
                            .trackEvent(getApplication<Application>(), "etg_app_invite_sent", null)
                        Log.d(this@MainViewModel.javaClass.simpleName, "Send App Invite Sent events to Facebook and AppsFlyer")
                    } catch (e: Exception) {
                        Log.e(this@MainViewModel.javaClass.simpleName, "Caught exception while sending App Invite Sent events to Facebook and AppsFlyer: $e")
                    }
                }
            } else {
                // Both the log line and the user message fall back to fixed text when
                // errorMessage() returns null.
                Log.e(javaClass.simpleName,
                    "Got error response while getting invite code for an app invitation: ${response.errorMessage() ?: "response.errorMessage() is null"}"
                )
                messageLiveData.postValue(
                    Event(
                        response.errorMessage() ?: "Cannot get app invite code"
                    )
                )
            }
        }
    }

    /**
     * Assigns value directly, so it must run on the main thread, unlike the handlers that use
     * postValue.
     */
    fun shareClicked() {
        shareEventLiveData.value = Event(Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // The template is executed with an empty context map.
            val shareText = shareTemplates.random().execute(mapOf<String, Any>())
            putExtra(Intent.EXTRA_TEXT, shareText)
        })
        // The share is registered as LOW_BALANCE right after the intent is posted, without waiting
        // for the user to finish sharing.
        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.LOW_BALANCE)
    }

    /**
     * Picks one of the three configured links at random and wraps it as Facebook link content for
     * the UI to show.
     */
    fun shareToFBClicked() {
        val content: ShareContent<*, *> =
            ShareLinkContent.Builder().setContentUrl(Uri.parse(shareLinks.random())).build()
        shareToFBLiveData.postValue(Event(content))
    }

    /**
     * Registers the Facebook share with the same LOW_BALANCE type that shareClicked uses.
     */
    fun returnedFromFB() {
        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.LOW_BALANCE)
    }

    fun closedDealsClicked() {
        pushEventLiveData.value = Event(MainFragmentType.CLOSED_DEALS)
    }

    /**
     * Posts the navigation first, then logs the view to Facebook and AppsFlyer analytics.
     */
    fun trustedBrokersClicked() {
        pushEventLiveData.value = Event(MainFragmentType.TRUSTED_BROKERS)
        Log.d(javaClass.simpleName, "Showed Trusted Brokers screen")
        fbLogger.logEvent("Trusted Brokers Viewed")
        AppsFlyerLib.getInstance().trackEvent(getApplication<Application>(), "etg_trusted_brokers_viewed", null)
        Log.d(javaClass.simpleName, "Trusted Brokers Viewed events sent to Facebook and AppsFlyer")
    }

    fun privacyPolicyClicked() {
        pushEventLiveData.value = Event(MainFragmentType.PRIVACY_POLICY)
    }

    fun languageClicked() {
        pushEventLiveData.value = Event(MainFragmentType.LANGUAGE)
    }

    /**
     * A balance tap returns to the root fragment instead of pushing a new one.
     */
    fun balanceClicked() {
        popToRootEventLiveData.value = Event()
    }

    /**
     * These URL getters return the localization repository's values unchanged.
     */
    fun tradeHistoryUrl(): String {
        return localizationRepository.tradeHistoryUrl()
    }

    fun trustedBrokersUrl(): String {
        return localizationRepository.trustedBrokersUrl()
    }

    fun privacyPolicyUrl(): String {
        return localizationRepository.privacyPolicyUrl()
    }

    /**
     * Uses postValue so it can be called from any thread, and the true payload serves only as a
     * marker.
     */
    fun reloadView() {
        reloadViewEventLiveData.postValue(Event(true))
        Log.i(javaClass.simpleName, "View reload initiated")
    }
}
