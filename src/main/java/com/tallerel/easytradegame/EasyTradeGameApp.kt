/*
 * Sets up the application process. It starts Koin with four module definitions, then reads lazily
 * injected objects to set up localization, AppsFlyer attribution and activity lifecycle tracking.
 * It also schedules a one-time job and a periodic job, both running AwsCloudWatchWorker, and
 * creates the default notification channel. No injected property may be read before startKoin
 * runs. Each optional setup step has its own try block, so a failing step is only logged and the
 * rest of onCreate still runs. Invite codes from attribution callbacks are stored in the default
 * SharedPreferences under KEY_INVITE_CODE.
 */
package com.tallerel.easytradegame

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.services.AwsCloudWatchWorker
import org.koin.android.ext.android.inject
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.module
import java.util.concurrent.TimeUnit

class EasyTradeGameApp : MultiDexApplication() {
    companion object {
        /**
         * Serves both as the key looked up in the AppsFlyer conversion data map and as the
         * preference key the code is saved under.
         */
        const val KEY_INVITE_CODE = "invite_code"
        const val NETWORK_THREADS_COUNT = 3
        const val BACKGROUND_CORE_POOL_SIZE = 0

        /**
         * Unique work names: enqueueing under the same name with REPLACE cancels the earlier
         * request, so at most one job of each kind is scheduled.
         */
        const val AWS_CLOUD_WATCH_PERIODIC_WORK_NAME = "AWS_CLOUD_WATCH_PERIODIC_WORK"
        const val AWS_CLOUD_WATCH_ONETIME_WORK_NAME = "AWS_CLOUD_WATCH_ONETIME_WORK"
    }

    /**
     * Each lambda passes this Application instance to its definition function, except
     * uiModuleDefinition, which takes no argument.
     */
    private val coreModule = module { coreModuleDefinition(this@EasyTradeGameApp) }
    private val dataModule = module { dataModuleDefinition(this@EasyTradeGameApp) }
    private val domainModule = module { domainModuleDefinition(this@EasyTradeGameApp) }
    private val uiModule = module { uiModuleDefinition() }

    /**
     * These are resolved from Koin on first access, not at construction, so startKoin must have
     * run before any of them is read; the WorkManager is looked up by the name
     * awsCloudWatchWorkManager.
     */
    private val appsFlyer: AppsFlyerLib by inject()
    private val configRepository: ConfigRepository by inject()
    private val awsCloudWatchWorkManager: WorkManager by inject(name = "awsCloudWatchWorkManager")
    private val localizationRepository: LocalizationRepository by inject()


    override fun onCreate() {
        super.onCreate()

        Log.i(javaClass.simpleName, "App build data: " +
                "ApplicationId: com.tallerel.marketsgame, " +
                "VersionCode: 67, " +
                "VersionName: 1.0.67, " +
                "BuildType: release, " +
                "BuildFlavor: prod"
        )

        Log.i(javaClass.simpleName, "OS data: " +
                "Brand: ${Build.BRAND}, " +
                "Device: ${Build.DEVICE}, " +
                "Hardware: ${Build.HARDWARE}, " +
                "BuildDisplayId: ${Build.DISPLAY}, " +
                "Manufacturer: ${Build.MANUFACTURER}, " +
                "Model: ${Build.MODEL}, " +
                "Product: ${Build.PRODUCT}, " +
                "Android API: ${Build.VERSION.SDK_INT}(${Build.VERSION.RELEASE})"
        )

        // Must come before localizationRepository and configRepository are touched below, since
        // their lazy injection needs a started Koin context.
        startKoin(this,
                listOf(
                        coreModule,
                        dataModule,
                        domainModule,
                        uiModule
                ))

        localizationRepository.initLocalization()

        // AppsFlyer init needs the dev key before startTracking, and the OneLink id is applied
        // after tracking starts.
        val appsFlyerDevKey: String = configRepository.config.appsFlyerDevKey
        val oneLinkId: String = configRepository.config.oneLinkId

        appsFlyer.init(appsFlyerDevKey, object : AppsFlyerConversionListener {
            override fun onInstallConversionFailure(errorMessage: String) {
                Log.e("AppsFlyer_4.8.20", errorMessage)
            }
            // Both attribution callbacks write the same key; if the map has no invite_code entry,
            // putString gets null, which SharedPreferences treats as removing the key, so a later
            // callback without a code clears an earlier one. apply writes asynchronously.
            override fun onAppOpenAttribution(conversionData: MutableMap<String, String>) {
                PreferenceManager.getDefaultSharedPreferences(this@EasyTradeGameApp).edit()
                    .putString(KEY_INVITE_CODE, conversionData[KEY_INVITE_CODE]).apply()
                Log.d("AppsFlyer_4.8.20", "onAppOpenAttribution: received invite code ${conversionData[KEY_INVITE_CODE]})")
            }
            override fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>) {
                PreferenceManager.getDefaultSharedPreferences(this@EasyTradeGameApp).edit()
                    .putString(KEY_INVITE_CODE, conversionData[KEY_INVITE_CODE]).apply()
                Log.d("AppsFlyer_4.8.20", "onInstallConversionDataLoaded: received invite code ${conversionData[KEY_INVITE_CODE]})")
            }
            override fun onAttributionFailure(errorMessage: String) {
                Log.e("AppsFlyer_4.8.20", errorMessage)
            }
        }, this)
        // Called after init, which has supplied the dev key and the conversion listener.
        appsFlyer.startTracking(this)

        appsFlyer.setAppInviteOneLink(oneLinkId)

        registerActivityLifecycleCallbacks(activityLifecycleTracker())

        // Both jobs run only while the battery is not low and an unmetered network is available;
        // on mobile data alone they stay pending.
        val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build()
        try {
            // The first run waits at least 2 minutes after app start; with REPLACE, each launch
            // cancels any still-pending one-time request and restarts this delay.
            val awsOneTimeSendLogWorkRequest = OneTimeWorkRequestBuilder<AwsCloudWatchWorker>()
                    .setConstraints(constraints)
                    .setInitialDelay(2, TimeUnit.MINUTES)
                    .build()

            awsCloudWatchWorkManager.enqueueUniqueWork(
                    AWS_CLOUD_WATCH_ONETIME_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    awsOneTimeSendLogWorkRequest
            )
        } catch (e: Exception) {
            Log.e("EasyTradeGameApp", "Setting up onetime send log work failed with exception $e")
        }

        try {
            // The repeat interval of 900000 ms is 15 minutes, the WorkManager minimum, with a
            // 300000 ms (5 minute) flex window, so each run falls between minute 10 and minute 15
            // of every period.
            val awsPeriodicSendLogWorkRequest =
                    PeriodicWorkRequestBuilder<AwsCloudWatchWorker>(900000, TimeUnit.MILLISECONDS, 300000, TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .build()

            // REPLACE cancels the existing periodic job on every app start and schedules it anew,
            // which restarts its period.
            awsCloudWatchWorkManager.enqueueUniquePeriodicWork(
                    AWS_CLOUD_WATCH_PERIODIC_WORK_NAME,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    awsPeriodicSendLogWorkRequest
            )
        } catch (e: Exception) {
            Log.e("EasyTradeGameApp", "Setting up periodic send log work failed with exception $e")
        }

        try {
            // Set up push notification channel for Android Oreo devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling createNotificationChannel again with an existing ID creates no second
                // channel and only updates the name and description, so repeating this on every
                // start has no further effect.
                val NOTIFICATION_CHANNEL_ID = "default"
                val NOTIFICATION_CHANNEL_NAME = "Miscellaneous"
                val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = NOTIFICATION_CHANNEL_NAME
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        } catch (e: Exception) {
            Log.e("EasyTradeGameApp", "General exception caught while setting up notification channel: $e")
        }
    }

    /**
     * Both memory callbacks only log before deferring to the default handling.
     */
    override fun onLowMemory() {
        Log.d(javaClass.name, "Tracking onLowMemory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        Log.d(javaClass.name, "Tracking onTrimMemory, level $level")
        super.onTrimMemory(level)
    }
}
