/*
 * Checks that a REST call made after EtgServer expired the session still succeeds, because
 * RESTInterface signs in again on its own and replays the call. The server's log of
 * EtgRegisterUserInvite requests must show exactly two attempts. The first carries the expired
 * session id and the second carries the new one RESTInterface now holds.
 */
package com.tallerel.easytradegame.data

import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.models.responses.rest.GetInviteCodeResponse
import com.tallerel.easytradegame.data.rest.ResponseWrapper
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class ServerProtocolTest {
    @Before fun setUp() { TestHost.prepareDevice(); EtgServer.reset() }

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
        // The order matters: the replay comes after the refused first attempt, never in its place.
        assertEquals(listOf(first, second),
            EtgServer.restRequests.filter { it.first == "EtgRegisterUserInvite" }.map { it.second.get("sessionId").asString })
    }
}
