/*
 * Tests the app's background parts under Robolectric against EtgServer. These are the SignalR push
 * service following sign-ins, FCM token registration, the CloudWatch log-upload worker, and
 * activity lifecycle logging. The worker tests write a log file from ShadowLog or from hand-made
 * records and run the worker through the app's named WorkManager via runWorker. They then read
 * uploaded events back from AmazonCloudWatchLogsClient.STREAMS, keyed by the config's log group
 * and then by stream name. AwsCloudWatchWorker keeps logStreamName and sequenceToken on its
 * companion across runs, and the tests compare these with the stream's own upload token.
 */
package com.tallerel.easytradegame.services

import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amazonaws.services.logs.AmazonCloudWatchLogsClient
import com.amazonaws.services.logs.model.InputLogEvent
import com.amazonaws.services.logs.model.PutLogEventsRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.App
import com.tallerel.easytradegame.data.fcm.MessagingService
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.view.launcher.LauncherActivity
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Date
import java.util.UUID

@RunWith(AppRunner::class)
class BackgroundJobsTest {
    private lateinit var service: SignalRService

    @Before fun setUp() { service = TestHost.prepareDevice(); EtgServer.reset() }


    @Test
    fun signalRServiceFollowsTheSessionAndDisconnectsWhenTheLastBinderLeaves() {
        val status = App.get<StatusRepository>().statusLiveData
        val spot = App.get<CurrentSpotsRepository>()["XAUUSD"]
        // One shared no-op observer keeps both LiveData active, so the service subscribes to
        // status and to the XAUUSD spot on the hub.
        val observer = Observer<Any?> { }
        status.observeForever(observer)
        spot.observeForever(observer)
        // The hub connection EtgServer holds for a session, or null once that connection is gone.
        fun hub(session: String?) = EtgServer.hubs.firstOrNull { it.session == session }
        val first = App.signIn().body!!.sessionId
        TestHost.waitUntil("status and spot on the first connection") { status.value != null && spot.value != null }
        assertTrue(hub(first)!!.status)
        // A second sign-in must move both subscriptions to a new hub connection for the new
        // session and drop the first connection.
        val second = App.signIn().body!!.sessionId
        TestHost.waitUntil("both subscriptions on the new connection, the old one gone") {
            hub(second)?.let { it.status && "XAUUSD" in it.spots } == true && hub(first) == null
        }
        status.removeObserver(observer)
        spot.removeObserver(observer)
        // Removing the last observers must unsubscribe on the hub while the connection itself
        // stays open.
        TestHost.waitUntil("unsubscribed") { hub(second)!!.let { !it.status && it.spots.isEmpty() } }
        assertEquals(2, shadowOf(TestHost.app).unboundServiceConnections.size)
        service.onDestroy() // what Android does when the last bound client leaves; Robolectric leaves it to the host
        TestHost.waitUntil("the hub connection closed") { hub(second) == null }
    }

    @Test
    fun fcmTokensAreRegisteredOnlyWithASession() {
        // The service is built and created directly, so onNewToken can be called by hand.
        val messaging = Robolectric.buildService(MessagingService::class.java).create().get()
        val early = "early-" + UUID.randomUUID()
        val late = "late-" + UUID.randomUUID()
        // This token arrives before any session exists and must never reach EtgServer.
        messaging.onNewToken(early)
        val session = App.signIn().body!!.sessionId
        // After sign-in, the app registers the token FirebaseInstanceId reports, not the early one
        // passed to onNewToken.
        val instanceToken = FirebaseInstanceId.getInstance().instanceId.result!!.token
        TestHost.waitUntil("the instance id's token registered after sign-in") { instanceToken in EtgServer.fcmTokens }
        messaging.onNewToken(late)
        TestHost.waitUntil("the new token registered") { late in EtgServer.fcmTokens }
        assertFalse(early in EtgServer.fcmTokens)
        // The latest registration carries the current session and the device's localization
        // culture.
        val request = EtgServer.restRequests.last { it.first == "RegisterFcmToken" }.second
        assertEquals(session, request.get("sessionId").asString)
        assertEquals(LocalizationRepository.getLocalizationCulture(TestHost.app), request.get("culture").asString)
    }

    @Test
    fun cloudWatchWorkerPutsTheAppLogToItsStream() {
        // Events from this run are recognised by a timestamp no earlier than start together with
        // the app's build-data log line.
        val start = System.currentTimeMillis()
        writeAppLog()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        val name = AwsCloudWatchWorker.logStreamName!!
        assertTrue(name, name.startsWith("android-"))
        val stream = streams()[name]!!
        // After a successful put, the token the worker remembers equals the one the stream expects
        // next.
        assertEquals(stream.uploadSequenceToken, AwsCloudWatchWorker.sequenceToken)
        assertTrue(stream.events.any { it.timestamp >= start && "App build data" in it.message && "EasyTradeGameApp" in it.message })
        // A later run sends only the records logged after the last one it sent
        val t = System.currentTimeMillis() + 1
        Thread.sleep(100)
        logFile().writeText(logRecords(t, t + 10, t + 20, t + 30))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // sent counts the events after the four records went up. The third run must add exactly
        // the records at t + 40 and t + 50 and resend nothing.
        val sent = stream.events.size
        logFile().appendText(logRecords(t + 40, t + 50))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf("record ${t + 40}", "record ${t + 50}"),
            stream.events.drop(sent).map { Regex("record \\d+").find(it.message)?.value })
    }

    @Test
    fun cloudWatchWorkerRetriesAnInvalidSequenceTokenWithTheExpectedOne() {
        writeAppLog()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        val stream = streams()[AwsCloudWatchWorker.logStreamName]!!
        // Another client puts an event with the stream's current token. The token the worker
        // remembers is then no longer the one the stream expects.
        AmazonCloudWatchLogsClient(null).putLogEvents(PutLogEventsRequest().withLogGroupName(group())
            .withLogStreamName(AwsCloudWatchWorker.logStreamName)
            .withLogEvents(listOf(InputLogEvent().withMessage("another uploader").withTimestamp(System.currentTimeMillis())))
            .apply { sequenceToken = stream.uploadSequenceToken })
        // The put with the stale token fails and the run ends ENQUEUED for a retry. The worker's
        // remembered token now equals the stream's, so the next run succeeds.
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
        assertEquals(stream.uploadSequenceToken, AwsCloudWatchWorker.sequenceToken)
        val sent = stream.events.size
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertTrue(stream.events.size > sent)
    }

    @Test
    fun cloudWatchWorkerStartsANewStreamAfterTooManyErrors() {
        writeAppLog()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        val old = AwsCloudWatchWorker.logStreamName!!
        // Synchronised on STREAMS while removing the entry. Every later put to the old name then
        // fails.
        synchronized(AmazonCloudWatchLogsClient.STREAMS) { streams().remove(old) } // the stream is deleted behind its back
        // Five failing runs each ask for a retry and keep the old stream name.
        repeat(5) {
            assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
            assertEquals(old, AwsCloudWatchWorker.logStreamName)
        }
        // The sixth run switches to a new stream, which starts empty. Only the run after it
        // uploads events there.
        runWorker()
        val new = AwsCloudWatchWorker.logStreamName!!
        assertNotEquals(old, new)
        assertTrue(streams()[new]!!.events.isEmpty())
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertTrue(streams()[new]!!.events.isNotEmpty())
    }

    @Test
    fun activityLifecycleIsLoggedOnceForEachEvent() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val activity = controller.get()
        controller.pause().stop().destroy()
        // Each lifecycle event is logged exactly once, under the activity's local class name and
        // with its hash code. The "Activity " prefix filters out other messages under that tag.
        assertEquals(listOf("Created", "Started", "Resumed", "Paused", "Stopped", "Destroyed")
            .map { "Activity $it event triggered, activity hash ${activity.hashCode()}" },
            ShadowLog.getLogsForTag(activity.localClassName).map { it.msg }.filter { it.startsWith("Activity ") })
    }

    /**
     * The log group name from the app's config, used as the first key into STREAMS.
     */
    private fun group() = App.get<ConfigRepository>().config.logGroupName

    /**
     * Throws if no stream map exists for the group yet, so it is only used after a worker run.
     */
    private fun streams() = AmazonCloudWatchLogsClient.STREAMS[group()]!!

    /** The file the logcat stand-in reads. */
    private fun logFile() = File(System.getenv("ETG_LOGCAT_FILE") ?: "${System.getenv("TMPDIR") ?: "/tmp"}/etg-logcat.log")

    /** The device's log so far (ShadowLog) as that file. */
    private fun writeAppLog() = logFile().writeText(ShadowLog.getLogs().joinToString("") { "${"??VDIWEA"[it.type]}/${it.tag}: ${it.msg}\n" })

    /** Records "record <time>" in logcat's -v long form, logged at the given times. */
    private fun logRecords(vararg times: Long) = times.joinToString("") {
        "[ ${AwsCloudWatchWorker.fullDateFormat.format(Date(it))} +0000  4242: 4242 I/Trade ]\nrecord $it\n\n" }

    /** One run of the worker, enqueued through the app's WorkManager; returns its state once it finished or awaits a retry. */
    private fun runWorker(): WorkInfo {
        // The WorkManager registered in Koin under the name awsCloudWatchWorkManager.
        val work = App.get<WorkManager>("awsCloudWatchWorkManager")
        val request = OneTimeWorkRequestBuilder<AwsCloudWatchWorker>().build()
        work.enqueue(request)
        var info: WorkInfo? = null
        TestHost.waitUntil("the log upload work") {
            info = work.getWorkInfoById(request.id).get()
            // ENQUEUED with a run attempt already counted means the worker ran and asked for a
            // retry. That also ends the wait, so this call returns without waiting for the retry.
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        return info!!
    }
}
