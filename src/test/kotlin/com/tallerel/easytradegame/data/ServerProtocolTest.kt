package com.tallerel.easytradegame.data

import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.App.await
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.data.models.requests.push.CurrentSpotSubRequest
import com.tallerel.easytradegame.data.models.responses.rest.GetInviteCodeResponse
import com.tallerel.easytradegame.data.models.responses.rest.OpenDealResponse
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class ServerProtocolTest {
    private lateinit var service: SignalRService

    @Before fun setUp() { service = TestHost.prepareDevice(); EtgServer.reset() }


    @Test
    fun restInterfaceSignsACodeInAndOpensADeal() {
        val signed = App.signIn().body!!
        assertEquals(signed.sessionId, App.rest.sessionId)
        assertTrue(EtgServer.lastRequest("SignUser")!!.get("googleServerAuthCode").asString.startsWith("auth-"))
        val (proposal, spot) = App.get<OpenDealArgsRepository>()[App.product("BTCUSD") to 5.0].await("open-deal args")
        var opened: ResponseWrapper<OpenDealResponse>? = null
        App.rest.openDeal(proposal, spot, DealType.CALL) { opened = it }
        TestHost.waitUntil("EtgOpenOptionDeal") { opened != null }
        assertTrue(opened!!.errorMessage(), opened!!.isSuccessful)
        val deal = opened!!.body!!.openedEtgDeal
        assertEquals(proposal.requestId, deal.openDealRequestId)
        assertEquals(0.toByte(), deal.optionType)
        assertEquals(95.0, opened!!.body!!.updatedBalance, 0.001)
        assertEquals(listOf(deal.optionDealId), EtgServer.openDeals.map { it.optionDealId })
    }

    @Test
    fun signalRServiceDeliversAPushedCurrentSpotToASubscribedFeed() {
        service.currentSpotsFeed.subscribe(CurrentSpotSubRequest("ETHUSD"))
        assertNull(service.currentSpotsFeed["ETHUSD"].value)
        App.signIn()
        val spot = service.currentSpotsFeed["ETHUSD"].await("pushed current spot")
        assertEquals("ETHUSD", spot.instrumentSymbol)
        assertTrue(spot.currentSpotId.startsWith("ETHUSD-"))
        TestHost.waitUntil("the subscription confirmed") { CurrentSpotSubRequest("ETHUSD") in service.currentSpotsFeed.subscriptions }
    }

    @Test
    fun restCallAnsweredWith40102SignsInSilentlyAndIsReplayed() {
        val first = App.signIn().body!!.sessionId
        EtgServer.expireSession(first)
        var invite: ResponseWrapper<GetInviteCodeResponse>? = null
        App.rest.getInviteCode { invite = it }
        TestHost.waitUntil("EtgRegisterUserInvite") { invite != null }
        assertTrue(invite!!.errorMessage(), invite!!.isSuccessful)
        assertTrue(invite!!.body!!.inviteCode.startsWith("ETG"))
        val second = App.rest.sessionId
        assertNotEquals(first, second)
        assertEquals(listOf(first, second),
            EtgServer.restRequests.filter { it.first == "EtgRegisterUserInvite" }.map { it.second.get("sessionId").asString })
    }
}
