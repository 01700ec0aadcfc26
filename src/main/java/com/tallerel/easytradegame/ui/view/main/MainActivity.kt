/*
 * Hosts the game's main screen as one activity that turns events from MainViewModel into screen
 * actions and passes user taps back to it. onCreate first claims a process-wide slot under a lock.
 * A later launch that carries both an action and data hands its Trusted Brokers request to the
 * instance already in the slot, then finishes. Otherwise the activity subscribes to the view
 * model's LiveData streams, wires the drawer and app-bar clicks, and sets up a Facebook share
 * dialog whose results come back through onActivityResult. Most streams carry one-shot Event
 * wrappers, so each handler consumes its content once and ignores it when it is delivered again to
 * a new observer.
 */
package com.tallerel.easytradegame.ui.view.main

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.drawerlayout.widget.DrawerLayout

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.common.images.ImageManager
import com.google.android.gms.games.Games
import com.google.android.material.snackbar.Snackbar
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.interfaces.main.BalanceInfo
import com.tallerel.easytradegame.ui.interfaces.main.LowBalanceInfo
import com.tallerel.easytradegame.ui.interfaces.main.MainFragmentType
import com.tallerel.easytradegame.ui.view.AbstractSignInActivity
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.PopupRequestListener
import com.tallerel.easytradegame.ui.view.main.charts.ChartsFragment
import com.tallerel.easytradegame.ui.view.main.popups.languagechooser.LanguageChooserFragment
import com.tallerel.easytradegame.ui.view.main.webviews.WebViewFragment
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.RoundedRectangle
import com.takusemba.spotlight.target.CustomTarget

import de.hdodenhof.circleimageview.CircleImageView

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Serves as the PopupRequestListener for popup fragments, and gives AbstractSignInActivity
 * mainModel as its sign-in model through the model property.
 */
class MainActivity : AbstractSignInActivity(), PopupRequestListener {

    companion object {
        /**
         * Request codes for the Play Games intents. onActivityResult hands every result to the
         * Facebook callback manager, whatever its code.
         */
        const val REQUEST_CODE_ACHIEVEMENTS = 1
        const val REQUEST_CODE_LEADERBOARD = 2

        /**
         * Process-wide handle to the first MainActivity created. Later launches use it to hand a
         * Trusted Brokers request to the running screen. That screen clears it when destroyed, so
         * the instance a rotation recreates registers again.
         */
        private var activityInstance: MainActivity? = null
        /**
         * Monitor for activityInstance. onCreate and onDestroy do their check-and-set while
         * holding it, so a launch and a teardown cannot interleave on the slot.
         */
        private val lock = Object()
    }

    /**
     * Koin viewModel delegates resolve on first access and are scoped to this activity, so
     * observers added in onCreate all share one MainViewModel.
     */
    private val mainModel by viewModel<MainViewModel>()
    private val chartsModel by viewModel<ChartsViewModel>()
    private val imageManager: ImageManager by inject()

    private lateinit var callbackManager: CallbackManager
    private lateinit var shareDialog: ShareDialog

    override val model: AbstractSignInViewModel get() = mainModel

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.name, "MainActivity onCreate handler started")

        // The layout is inflated before super.onCreate, so the view hierarchy already exists when
        // AbstractSignInActivity.onCreate runs.
        setContentView(R.layout.activity_main)

        // The flag keeps the display awake while this window is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onCreate(savedInstanceState)

        // If an instance is already registered, this activity is a second launch. It stops here
        // and never subscribes to anything.
        synchronized(lock) {
            if (activityInstance != null) {
                Log.d(javaClass.name, "MainActivity launched in response to showTrustedBrokers intent")

                // An instance is already running: let it show Trusted Brokers and close this one
                if (intent?.action != null && intent?.data != null) {
                    activityInstance?.showTrustedBrokers()
                    activityInstance?.window?.makeActive()

                    finish()
                }

                // Either way, the rest of setup is skipped for this second instance.
                return
            }

            Log.d(javaClass.name, "MainActivity launched in basic mode")
            // Only an activity that passes the check registers itself. onDestroy clears the slot
            // only if the slot still points to that same activity.
            activityInstance = this
        }



        // Observers use the activity as LifecycleOwner, so callbacks run only while it is started
        // and are removed on destroy.
        mainModel.avatarUrlLiveData.observe(this) { showAvatar(it) }
        mainModel.balanceInfoLiveData.observe(this) { showBalanceInfo(it) }
        mainModel.openAchievementsEventLiveData.observe(this) { openAchievements(it) }
        mainModel.openLeaderBoardEventLiveData.observe(this) { openLeaderboard(it) }
        mainModel.shareEventLiveData.observe(this) { share(it) }
        mainModel.pushEventLiveData.observe(this) { pushFragment(it) }
        mainModel.popToRootEventLiveData.observe(this) { popToRootFragment(it) }
        mainModel.welcomeTipLiveData.observe(this) { showWelcomeTip(it) }
        mainModel.shareBonusTipLiveData.observe(this) { showShareBonusTip(it) }
        mainModel.inviteeBonusTipLiveData.observe(this) { showInviteeBonusTip(it) }
        mainModel.lowBalanceTipLiveData.observe(this) { showLowBalanceTip(it) }
        mainModel.shareToFBLiveData.observe(this) { shareToFB(it) }
        mainModel.googleGamesPopupsEventLiveData.observe(this) { setGoogleGamesPopups(it) }
        // Each message is shown once as a long Snackbar anchored to rlContainer. A re-delivered
        // event has no unhandled content and shows nothing.
        mainModel.messageLiveData.observe(this) { event -> event?.getContentIfNotHandled()?.let { Snackbar.make(findViewById<RelativeLayout>(R.id.rlContainer), it, Snackbar.LENGTH_LONG).show() } }

        // All four balance fields start with null arguments, the same state that showBalanceInfo
        // sets when it receives null.
        findViewById<TextView>(R.id.tvBalancePositive).showText(null)
        findViewById<TextView>(R.id.tvBalanceNegative).showText(null)
        findViewById<TextView>(R.id.tvProfitLossPositive).showText(null)
        findViewById<TextView>(R.id.tvProfitLossNegative).showText(null)

        findViewById<LinearLayout>(R.id.llBalanceContainer).setOnClickListener { mainModel.balanceClicked() }

        // The flag is chosen each time the drawer opens, so a language changed since the last
        // opening is reflected. Only "en_US" and "es_ES" have their own image; any other culture
        // gets the English flag.
        findViewById<ImageView>(R.id.ivBurger).setOnClickListener {
            val setLanguageImage: (resId: Int) -> Unit = { resId ->
                findViewById<ImageView>(R.id.ivLanguage).setImageResource(resId)
            }
            when (LocalizationRepository.getLocalizationCulture(application)) {
                "en_US" -> setLanguageImage(R.drawable.ic_language_flag_en)
                "es_ES" -> setLanguageImage(R.drawable.ic_language_flag_es)
                else -> setLanguageImage(R.drawable.ic_language_flag_en)
            }

            findViewById<DrawerLayout>(R.id.dlDrawer).openDrawer(Gravity.START)
        }
        // The back icon is visible only while the back stack has entries. When signed in, it pops
        // normally. When signed out, it restarts the whole process through appRestart.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            if(AbstractSignInViewModel.isUserLoggedIn) {
                Log.d(this@MainActivity.javaClass.simpleName, "Back button tapped and isUserLoggedIn true")
                onBackPressed()
            }
            else{
                Log.d(this@MainActivity.javaClass.simpleName, "Back button tapped and isUserLoggedIn false - restarting the app...")
                appRestart()
            }
        }
        // The close icon only shuts the drawer and tells the model nothing.
        findViewById<ImageView>(R.id.ivCloseNavigation).setOnClickListener { findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START) }

        // Each drawer item reports the tap to the model and closes the drawer. What follows, such
        // as a pushed fragment or an opened intent, arrives later as an event from the model.
        findViewById<LinearLayout>(R.id.llAchievements).setOnClickListener {
            mainModel.achievementsClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llLeaderboard).setOnClickListener {
            mainModel.leaderboardClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llInvite).setOnClickListener {
            mainModel.inviteClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llClosedDeals).setOnClickListener {
            mainModel.closedDealsClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llTrustedBrokers).setOnClickListener {
            mainModel.trustedBrokersClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llPrivacyPolicy).setOnClickListener {
            mainModel.privacyPolicyClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }
        findViewById<LinearLayout>(R.id.llLanguage).setOnClickListener {
            mainModel.languageClicked()
            findViewById<DrawerLayout>(R.id.dlDrawer).closeDrawer(Gravity.START)
        }

        // A depth of 0 shows the burger icon and any other depth shows the back icon. Only
        // CLOSED_DEALS, TRUSTED_BROKERS and PRIVACY_POLICY create back stack entries in
        // pushFragment.
        supportFragmentManager.addOnBackStackChangedListener { changeButton(supportFragmentManager.backStackEntryCount != 0) }

        // The callback manager must exist before the dialog registers with it and before
        // onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create()

        shareDialog = ShareDialog(this)
        // Only a successful share reaches the model. Cancel and error are dropped without
        // feedback.
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result?) {
                mainModel.returnedFromFB()
            }

            override fun onCancel() {}

            override fun onError(error: FacebookException?) {}
        })

        // A reload event is answered with restartApp, which restarts the whole process rather than
        // recreating the activity.
        mainModel.reloadViewEventLiveData.observe(this) { restartApp(it) }

        // Launched with a data intent: show Trusted Brokers
        if (intent?.action != null && intent?.data != null) {
            // showTrustedBrokers hides the loading overlay and asks the model to push the Trusted
            // Brokers web view.
            showTrustedBrokers()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(javaClass.name, "MainActivity onActivityResult handler started")
        super.onActivityResult(requestCode, resultCode, data)
        // The forward is what lets ShareDialog deliver onSuccess, onCancel and onError to the
        // callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        synchronized(lock) {
            // The identity check means a second instance that returned early, and never
            // registered, leaves the running instance's registration in place.
            if (activityInstance === this) activityInstance = null
        }
        super.onDestroy()
    }

    /**
     * Popups go into rlPopupContainer without a back stack entry. Back navigation does not remove
     * them; only closePopup does.
     */
    override fun showPopup(popup: PopupFragment<*>) {
        supportFragmentManager.beginTransaction().add(R.id.rlPopupContainer, popup).commit()
    }

    override fun closePopup(popup: PopupFragment<*>) {
        supportFragmentManager.beginTransaction().remove(popup).commit()
    }

    /**
     * googleAccount!! throws when no Google account is signed in. That and any other failure
     * here is only logged. The popup view is attached once setting the gravity has completed.
     */
    private fun setGoogleGamesPopups(event: Event<Any?>?) {
        Log.d(javaClass.name, "Enabling Games Services popups")
        try {
            val gamesClient = Games.getGamesClient(this, AbstractSignInViewModel.googleAccount!!)
            // Play Games popups are placed at top center and anchored to rlTabs.
            gamesClient.setGravityForPopups(Gravity.TOP or Gravity.CENTER_HORIZONTAL).addOnCompleteListener {
                gamesClient.setViewForPopups(findViewById<RelativeLayout>(R.id.rlTabs))
            }
        } catch (exception: Exception) {
            Log.e(javaClass.name, "Failed to enable Games Services popups with exception $exception")
        }
    }

    /**
     * Exactly one of the two header icons is visible at any time.
     */
    private fun changeButton(changeToBackButton: Boolean) {
        findViewById<ImageView>(R.id.ivBurger).visibility = if (changeToBackButton) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).visibility = if (changeToBackButton) View.VISIBLE else View.GONE
    }

    /**
     * ImageManager loads the image and calls the listener with the drawable, which goes into both
     * the app-bar avatar and the drawer avatar. R.mipmap.ic_launcher is passed as the default
     * image.
     */
    private fun showAvatar(avatarUri: Uri?) {
        imageManager.loadImage({ _, drawable, _ ->
            findViewById<CircleImageView>(R.id.civAvatar).setImageDrawable(drawable)
            findViewById<CircleImageView>(R.id.civNavigationAvatar).setImageDrawable(drawable)
        }, avatarUri, R.mipmap.ic_launcher)
    }

    /**
     * Each value has a positive and a negative view, and one of the pair gets null arguments. Zero
     * counts as positive. For example, a balance of -12.5 fills tvBalanceNegative with 12.5,
     * formatted by precision_balance, and passes null to tvBalancePositive.
     */
    private fun showBalanceInfo(balanceInfo: BalanceInfo?) {
        if (balanceInfo != null) {
            if (balanceInfo.balance >= 0) {
                findViewById<TextView>(R.id.tvBalancePositive).showText(mapOf("value" to getString(R.string.precision_balance, balanceInfo.balance)))
                findViewById<TextView>(R.id.tvBalanceNegative).showText(null)
            } else {
                findViewById<TextView>(R.id.tvBalancePositive).showText(null)
                findViewById<TextView>(R.id.tvBalanceNegative).showText(mapOf("value" to getString(R.string.precision_balance, Math.abs(balanceInfo.balance))))
            }

            // The profit/loss pair follows the same rule, formatted by precision_profit.
            if (balanceInfo.profitLoss >= 0) {
                findViewById<TextView>(R.id.tvProfitLossPositive).showText(mapOf("value" to getString(R.string.precision_profit, balanceInfo.profitLoss)))
                findViewById<TextView>(R.id.tvProfitLossNegative).showText(null)
            } else {
                findViewById<TextView>(R.id.tvProfitLossPositive).showText(null)
                findViewById<TextView>(R.id.tvProfitLossNegative).showText(mapOf("value" to getString(R.string.precision_profit, Math.abs(balanceInfo.profitLoss))))
            }
        } else {
            findViewById<TextView>(R.id.tvBalanceNegative).showText(null)
            findViewById<TextView>(R.id.tvBalancePositive).showText(null)
            findViewById<TextView>(R.id.tvProfitLossNegative).showText(null)
            findViewById<TextView>(R.id.tvProfitLossPositive).showText(null)
        }
    }

    /**
     * Because the Event is consumed once, re-observing after recreation does not open the
     * achievements screen again.
     */
    private fun openAchievements(event: Event<Intent?>?) {
        val intent = event?.getContentIfNotHandled()
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_ACHIEVEMENTS)
        }
    }

    private fun openLeaderboard(event: Event<Intent?>?) {
        val intent = event?.getContentIfNotHandled()
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_LEADERBOARD)
        }
    }

    /**
     * Unlike achievements and leaderboard, the share intent is started without a request code.
     */
    private fun share(event: Event<Intent?>?) {
        val intent = event?.getContentIfNotHandled()
        if (intent != null) {
            startActivity(intent)
        }
    }

    /**
     * The model's trustedBrokersClicked path produces the same push as a tap on the drawer item.
     */
    private fun showTrustedBrokers() {
        findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE

        mainModel.trustedBrokersClicked()
    }

    /**
     * Fragments are added over the existing ones, not swapped in, so the screens beneath stay
     * attached. CHARTS and LANGUAGE get no back stack entry, so back cannot remove them and the
     * header keeps the burger icon. Any other type commits an empty transaction.
     */
    private fun pushFragment(event: Event<MainFragmentType?>?) {
        val fragmentType = event?.getContentIfNotHandled()
        if (fragmentType != null) {
            supportFragmentManager.beginTransaction().apply {
                when (fragmentType) {
                    MainFragmentType.CHARTS -> add(R.id.rlContainer, ChartsFragment.newFragment())
                    MainFragmentType.CLOSED_DEALS -> {
                        add(R.id.rlContainer, WebViewFragment.newFragment(mainModel.tradeHistoryUrl()))
                        addToBackStack(null)
                    }
                    MainFragmentType.TRUSTED_BROKERS -> {
                        add(R.id.rlContainer, WebViewFragment.newFragment(mainModel.trustedBrokersUrl()))
                        addToBackStack(null)
                    }
                    MainFragmentType.PRIVACY_POLICY -> {
                        add(R.id.rlContainer, WebViewFragment.newFragment(mainModel.privacyPolicyUrl()))
                        addToBackStack(null)
                    }
                    MainFragmentType.LANGUAGE -> {
                        add(R.id.rlContainer, LanguageChooserFragment.newFragment())
                    }
                    else -> { // Do nothing for irrelevant cases
                    }
                }
            }.commit()
        }
    }

    private fun popToRootFragment(event: Event<Any?>?) {
        // handleIfNotHandled reports true only on first delivery, so a repeated event does not pop
        // again.
        if (event?.handleIfNotHandled() == true) {
            val backStackEntryCount = supportFragmentManager.backStackEntryCount
            // popBackStack is asynchronous and each call queues one pop. With three entries, three
            // pops are queued, and only fragments added without a back stack entry remain, such as
            // CHARTS.
            for (i in 0 until backStackEntryCount) {
                supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Inflated with no parent because Spotlight attaches the view as its overlay later.
     */
    @SuppressLint("InflateParams")
    private fun showWelcomeTip(event: Event<Double?>?) {
        val amount = event?.getContentIfNotHandled()
        if (amount != null) {
            val view = LayoutInflater.from(this).inflate(R.layout.view_tip_welcome, null, false)

            // The collect button's "value" argument is the bonus amount formatted with
            // precision_balance.
            view.findViewById<TextView>(R.id.tvCollectButton).showText(mapOf("value" to getString(R.string.precision_balance, amount)))

            showBalanceTip(view)
        }
    }

    @SuppressLint("InflateParams")
    private fun showShareBonusTip(event: Event<Double?>?) {
        val amount = event?.getContentIfNotHandled()
        if (amount != null) {
            val view = LayoutInflater.from(this).inflate(R.layout.view_tip_share_bonus, null, false)

            // The same argument map fills both the description and the collect button, so they
            // show the same amount.
            val args = mapOf(Pair("value", getString(R.string.precision_balance, amount)))
            view.findViewById<TextView>(R.id.tvDescription).showText(args)
            view.findViewById<TextView>(R.id.tvCollectButton).showText(args)

            showBalanceTip(view)
        }
    }

    @SuppressLint("InflateParams")
    private fun showInviteeBonusTip(event: Event<Double?>?) {
        val amount = event?.getContentIfNotHandled()
        if (amount != null) {
            val view = LayoutInflater.from(this).inflate(R.layout.view_tip_invitee_bonus, null, false)

            val args = mapOf(Pair("value", getString(R.string.precision_balance, amount)))
            view.findViewById<TextView>(R.id.tvDescription).showText(args)
            view.findViewById<TextView>(R.id.tvCollectButton).showText(args)

            showBalanceTip(view)
        }
    }

    /**
     * Highlights the app bar with a rounded rectangle the size of llAppBar and corner radius 0,
     * with no animation. Touching outside closes it. Width and height are read at call time, so a
     * bar that has not been laid out yet gives a zero-sized highlight.
     */
    private fun showBalanceTip(view: View) {
        Spotlight.with(this)
                .setOverlayColor(R.color.blackDarkTranslucent)
                .setDuration(0)
                .setTargets(*arrayOf(CustomTarget.Builder(this)
                        .setPoint(findViewById<LinearLayout>(R.id.llAppBar))
                        .setShape(RoundedRectangle(findViewById<LinearLayout>(R.id.llAppBar).height.toFloat(), findViewById<LinearLayout>(R.id.llAppBar).width.toFloat(), 0f))
                        .setOverlay(view)
                        .setDuration(0)
                        .build()))
                .setClosedOnTouchedOutside(true)
                .start()
    }

    @SuppressLint("InflateParams")
    private fun showLowBalanceTip(event: Event<LowBalanceInfo?>?) {
        val lowBalanceInfo = event?.getContentIfNotHandled()
        if (lowBalanceInfo != null) {
            // The Spotlight and the target builder are created before the view is set up, so click
            // listeners can capture spotlight and call closeCurrentTarget.
            val spotlight = Spotlight.with(this)
                    .setOverlayColor(R.color.blackDarkTranslucent)
                    .setDuration(0)
            val target = CustomTarget.Builder(this)
                    .setPoint(findViewById<LinearLayout>(R.id.llAppBar))
                    .setShape(RoundedRectangle(findViewById<LinearLayout>(R.id.llAppBar).height.toFloat(), findViewById<LinearLayout>(R.id.llAppBar).width.toFloat(), 0f))

            val view = LayoutInflater.from(this).inflate(R.layout.view_tip_low_balance, null, false)

            // 1: ask for more money (share or share via Facebook), 2: low balance (invite)
            when (lowBalanceInfo.lowBalanceInfo.sharePromptType) {
                1 -> {
                    view.findViewById<TextView>(R.id.tvLowBalanceTitle).setLocalizationKey("label_need_more_money_title")
                    view.findViewById<TextView>(R.id.tvLowBalanceDescription).setLocalizationKey("pattern_need_more_money")
                    view.findViewById<TextView>(R.id.tvShare).setOnClickListener {
                        mainModel.shareClicked()
                        spotlight.closeCurrentTarget()
                    }
                    view.findViewById<LinearLayout>(R.id.llShareViaFB).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(R.id.llShareViaFB).setOnClickListener {
                        mainModel.shareToFBClicked()
                        spotlight.closeCurrentTarget()
                    }
                }
                2 -> {
                    view.findViewById<TextView>(R.id.tvLowBalanceTitle).setLocalizationKey("label_low_balance_title")
                    view.findViewById<TextView>(R.id.tvLowBalanceDescription).setLocalizationKey("pattern_low_balance")
                    view.findViewById<TextView>(R.id.tvShare).setOnClickListener {
                        mainModel.inviteClicked()
                        spotlight.closeCurrentTarget()
                    }
                    view.findViewById<LinearLayout>(R.id.llShareViaFB).visibility = View.GONE
                }
            }
            // The description takes two arguments: "value", the gift amount from precision_gift,
            // and "balance", the current balance from precision_balance.
            view.findViewById<TextView>(R.id.tvLowBalanceDescription).showText(mapOf(
                    Pair("value", getString(R.string.precision_gift, lowBalanceInfo.lowBalanceInfo.shareBonusAmountUsd)),
                    Pair("balance", getString(R.string.precision_balance, lowBalanceInfo.balance))))
            view.findViewById<TextView>(R.id.tvShare).showText(mapOf(Pair("value", getString(R.string.precision_gift, lowBalanceInfo.lowBalanceInfo.shareBonusAmountUsd))))
            // The Facebook label is filled even for type 2, where its row is hidden.
            view.findViewById<TextView>(R.id.tvShareViaFB).showText(mapOf(Pair("value", getString(R.string.precision_gift, lowBalanceInfo.lowBalanceInfo.shareBonusAmountUsd))))

            // The target is built only now, after the overlay view is fully configured, and it
            // becomes the spotlight's single target.
            spotlight
                    .setTargets(*arrayOf(target.setOverlay(view)
                            .setDuration(0)
                            .build()))
                    .setClosedOnTouchedOutside(true)
                    .start()
        }
    }

    private fun shareToFB(event: Event<ShareContent<*, *>?>?) {
        val shareContent = event?.getContentIfNotHandled()
        if (shareContent != null) {
            // When the dialog cannot show this content, the event is consumed and nothing appears.
            if (shareDialog.canShow(shareContent)) {
                shareDialog.show(shareContent)
            }
        }
    }

    /**
     * Recreates the activity in place when the event carries unhandled content.
     */
    private fun reloadView(event: Event<Any?>?) {
        if(event?.getContentIfNotHandled() != null) {
            recreate()
        }
    }

    private fun restartApp(event: Event<Any?>?) {

        // Runs only when the event has unhandled, non-null content. A repeated delivery does
        // nothing.
        if(event?.getContentIfNotHandled() != null) {
            appRestart()
        }
    }

    /**
     * makeRestartActivityTask builds an intent that clears the task and starts the launcher
     * component as its new root. System.exit then ends the process, so static state such as
     * activityInstance and the sign-in flags starts fresh.
     */
    private fun appRestart(){
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        startActivity(Intent.makeRestartActivityTask(intent?.component))
        System.exit(0)
    }
}
