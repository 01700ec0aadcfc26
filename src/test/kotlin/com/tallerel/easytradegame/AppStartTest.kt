/*
 * Checks that the app, started under AppRunner, loads its texts from the server, registers
 * AppsFlyerLib in Koin, enqueues both CloudWatch works and creates the notification channel named
 * default.
 */
package com.tallerel.easytradegame

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerLib
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition

@RunWith(AppRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsModulesWorkAndNotificationChannel() {
        val app = TestHost.app
        val koin = app.getKoin().instanceRegistry
        // Resolves straight from the instance registry with an empty qualifier, no scope and no
        // parameters.
        val localization = koin.resolve<LocalizationRepository>(InstanceRequest("", LocalizationRepository::class, null, emptyParameterDefinition()))
        // Polls the main looper until the text arrives, failing with an AssertionError after the
        // default 45000 ms.
        TestHost.waitUntil("the server's texts") { localization.localization["label_invite_text"]?.contains("local trading game") == true }
        assertNotNull(koin.resolve<AppsFlyerLib>(InstanceRequest("", AppsFlyerLib::class, null, emptyParameterDefinition())))
        val work = WorkManager.getInstance(app)
        // single() also fails when there are zero works or more than one under that name.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(EasyTradeGameApp.AWS_CLOUD_WATCH_ONETIME_WORK_NAME).get().single().state)
        // For the periodic work only the count is checked, not its state.
        assertEquals(1, work.getWorkInfosForUniqueWork(EasyTradeGameApp.AWS_CLOUD_WATCH_PERIODIC_WORK_NAME).get().size)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("default"))
    }
}
