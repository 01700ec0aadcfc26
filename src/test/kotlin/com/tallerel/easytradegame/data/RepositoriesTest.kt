/*
 * Drives the app's repositories and RESTInterface end to end against EtgServer under Robolectric.
 * App resolves the app's own Koin instances, signs a new user in, and blocks on LiveData values.
 * Each test signs in first, then reads repository LiveData through await or makes REST calls whose
 * callbacks fill a local variable, polling with TestHost.waitUntil. Finally it checks what
 * EtgServer recorded: requests, hub invocations, sessions and deals. setUp prepares the device and
 * resets EtgServer before every test, so these records start empty.
 */
package com.tallerel.easytradegame.data

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.App.await
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.data.models.responses.rest.CloseDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.models.responses.rest.SignUserResponse
import com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository
import com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** The app's own objects (its Koin), its sign-in through RESTInterface, and waiting for a live data's value. */
internal object App {
    /**
     * Resolves straight from the app's Koin instance registry, keyed by the reified class T and
     * the given name, with an empty parameter definition.
     */
    inline fun <reified T : Any> get(name: String = ""): T =
        TestHost.app.getKoin().instanceRegistry.resolve(InstanceRequest(name, T::class, null, emptyParameterDefinition()))

    /**
     * A getter, so each use resolves RESTInterface again from TestHost.app's current Koin.
     */
    val rest get() = get<RESTInterface>()

    /**
     * Signs up a fresh user under a random auth id and asserts success. It returns only once
     * EtgServer has also seen that session's FCM token registration, so the caller starts from a
     * settled, signed-in state.
     */
    fun signIn(): ResponseWrapper<SignUserResponse> {
        var result: ResponseWrapper<SignUserResponse>? = null
        rest.signUser("auth-" + UUID.randomUUID(), null, true) { result = it }
        // Waits for both the callback's result and a session id held by RESTInterface. Later REST
        // calls and checks rely on both.
        TestHost.waitUntil("SignUser") { result != null && rest.sessionId != null }
        assertTrue(result!!.errorMessage(), result!!.isSuccessful)
        val session = result!!.body!!.sessionId
        TestHost.waitUntil("the sign-in's FCM token registration") {
            // Only a RegisterFcmToken request carrying this sign-in's session id counts.
            EtgServer.restRequests.any { it.first == "RegisterFcmToken" && it.second.get("sessionId").asString == session }
        }
        return result!!
    }

    /**
     * Keeps the LiveData active with an empty observer that is never removed, then polls until the
     * value is non-null and meets condition. A null value never passes, so the default condition
     * means any non-null value.
     */
    fun <T> LiveData<T>.await(what: String, condition: (T) -> Boolean = { true }): T {
        observeForever(Observer { })
        TestHost.waitUntil(what) { value?.let(condition) == true }
        return value!!
    }

    /**
     * Throws NoSuchElementException if the loaded product list has no entry with this instrument
     * symbol.
     */
    fun product(symbol: String): Product = get<ProductsRepository>().getAll().await("products").first { it.instrumentSymbol == symbol }
}

@RunWith(AppRunner::class)
class RepositoriesTest {
    /**
     * Returned by TestHost.prepareDevice. Its push feeds are read directly to compare with what
     * the repositories merged.
     */
    private lateinit var service: SignalRService

    @Before fun setUp() { service = TestHost.prepareDevice(); EtgServer.reset() }

    @Test
    fun symbolSpotsMergeSnapshotWithPushedAggregatedAndCurrentSpots() {
        App.signIn()
        val merged = App.get<SpotsRepository>()["BTCUSD"]
        // Waits for more than 50 merged spots, then checks that the chart snapshot was requested
        // for the same symbol.
        merged.await("snapshot and current spot") { it.size > 50 }
        assertEquals("BTCUSD", EtgServer.lastRequest("GetProductChartSnapshot")!!.get("instrumentSymbol").asString)
        val pushed = service.aggregatedSpotsFeed["BTCUSD"].await("pushed aggregated spot")
        // The merged list must hold the pushed aggregated spot's timestamp and must end with the
        // current spot's timestamp. In other words, the current spot is merged in last.
        val spots = merged.await("merged spots") { s ->
            s.any { it.timestamp == pushed.unixtimeMs } && s.last().timestamp == service.currentSpotsFeed["BTCUSD"].value?.unixtimeMs
        }
        // Timestamps strictly increase, so the merge leaves no duplicate or out-of-order points.
        assertTrue(spots.zipWithNext().all { (a, b) -> a.timestamp < b.timestamp })
    }

    @Test
    fun openDealArgsPairAProposalWithItsSpot() {
        App.signIn()
        val product = App.product("EURUSD")
        // The key is a product paired with a risk of 10.0. The value destructures into a proposal
        // and the spot it was issued against, and the two must share currentSpotId.
        val (proposal, spot) = App.get<OpenDealArgsRepository>()[product to 10.0].await("open-deal args")
        assertEquals(proposal.currentSpotId, spot.currentSpotId)
        assertEquals("EURUSD", spot.instrumentSymbol)
        assertEquals(product.etgProductId, proposal.etgProductId)
        assertEquals(10.0, proposal.riskAmountAbc, 0.0)
    }

    /**
     * Signs in and opens a PUT deal on BTCUSD at risk 5.0 through RESTInterface. It returns the
     * deal as EtgServer reported it, for the two close tests.
     */
    private fun openDeal(): OptionDeal {
        App.signIn()
        val (proposal, spot) = App.get<OpenDealArgsRepository>()[App.product("BTCUSD") to 5.0].await("open-deal args")
        var opened: ResponseWrapper<OpenDealResponse>? = null
        App.rest.openDeal(proposal, spot, DealType.PUT) { opened = it }
        TestHost.waitUntil("deal opened") { opened != null }
        return opened!!.body!!.openedEtgDeal
    }

    @Test
    fun closeDealArgsArriveForAnOpenDealAndCloseIt() {
        val deal = openDeal()
        // The LiveData's type is nullable, hence the !! after await, even though await itself only
        // returns a non-null value.
        val (close, closeSpot) = App.get<CloseDealArgsRepository>()[deal].await("close-deal args")!!
        assertEquals(deal.optionDealId, close.etgOptionDealId)
        assertEquals(close.currentSpotId, closeSpot.currentSpotId)
        var closed: ResponseWrapper<CloseDealResponse>? = null
        App.rest.closeDeal(close, closeSpot) { closed = it }
        TestHost.waitUntil("deal closed") { closed != null }
        assertTrue(closed!!.errorMessage(), closed!!.isSuccessful)
        // The premium of the closed deal must equal the payout the close proposal quoted, within
        // 0.001.
        assertEquals(close.payoutAmountAbc, closed!!.body!!.closedEtgDeal.closeState!!.premiumAmount, 0.001)
        assertEquals(listOf(deal.optionDealId), EtgServer.closedDeals.map { it.optionDealId })
    }

    @Test
    fun resetsOfADealsCloseArgsReachTheHubInOrderAndKeepItSubscribed() {
        val deal = openDeal()
        val repository = App.get<CloseDealArgsRepository>()
        repository[deal].await("close-deal args")
        // Twenty resets back to back. Each must reach the hub as an unsubscribe followed by a
        // subscribe.
        repeat(20) { repository.reset(deal) }
        // This deal's close-proposal hub calls, in order, matched by a method-name suffix and by
        // the deal id as the first argument.
        fun calls() = EtgServer.hubInvocations.filter { it.first.endsWith("EtgCloseTradeProposal") && it.second[0].asLong == deal.optionDealId }.map { it.first }
        // 41 calls are expected: the first subscribe plus 20 unsubscribe/subscribe pairs, 1 + 20 ×
        // 2.
        TestHost.waitUntil("the resets' hub calls") { calls().size == 41 }
        assertEquals(listOf("SubscribeToEtgCloseTradeProposal") + List(20) { listOf("UnsubscribeToEtgCloseTradeProposal", "SubscribeToEtgCloseTradeProposal") }.flatten(), calls())
        // After all the resets, the hub still lists the deal among its close subscriptions, so the
        // last call left it subscribed.
        assertTrue(EtgServer.hubs.any { deal.optionDealId in it.closes })
    }

    @Test
    fun productsRefusedByTheServerAreAskedForAgainAfterAPause() {
        App.signIn()
        fun asked() = EtgServer.restRequests.count { it.first == "GetEtgProducts" }
        // EtgServer refuses the next GetEtgProducts request with the message Busy.
        EtgServer.refuseNext("GetEtgProducts", 50000, "Busy")
        App.rest.requestProducts()
        TestHost.waitUntil("the refused request") { asked() >= 1 }
        // Real time passes, but the main looper's clock only moves forward with idleFor below. The
        // count must stay at 1 until then and reach 2 after it.
        Thread.sleep(1000)
        assertEquals("no request again at once", 1, asked())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        App.rest.productsLiveData.await("the products") { it.isNotEmpty() }
        assertEquals(2, asked())
    }

    @Test
    fun pushSubscribeAnsweredWith40102IsReplayedAfterSignIn() {
        // Waiting for status first makes sure the push connection exists on the first session
        // before EtgServer expires it.
        val first = App.signIn().body!!.sessionId
        App.get<StatusRepository>().statusLiveData.await("status on the first session")
        EtgServer.expireSession(first)
        // The GBPUSD subscription is made on the expired session. A value only arrives after the
        // app signs in again and replays it.
        val spot = App.get<CurrentSpotsRepository>()["GBPUSD"].await("spot after the re-login")
        assertEquals("GBPUSD", spot.instrumentSymbol)
        assertNotEquals(first, App.rest.sessionId)
        assertTrue(App.rest.sessionId in EtgServer.sessions)
        // At least two SubscribeToCurrentSpot calls mention GBPUSD: the one on the expired session
        // and the replay.
        assertTrue(EtgServer.hubInvocations.count { it.first == "SubscribeToCurrentSpot" && "GBPUSD" in it.second.toString() } >= 2)
    }
}
