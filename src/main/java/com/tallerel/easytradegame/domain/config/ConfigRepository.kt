/*
 * Supplies one Config built from literal values when the repository is created; nothing is read
 * from storage or the network, and callers read the config property directly.
 */
package com.tallerel.easytradegame.domain.config

import com.tallerel.easytradegame.data.models.Config

/**
 * Fixed app settings. Every instance holds the same values, so creating one directly and injecting
 * the shared one are equivalent.
 */
class ConfigRepository {
    /**
     * The URL patterns are format strings: the policy pattern takes one %s for the culture, while
     * the trade-history and trusted-brokers patterns take the session id first and the culture
     * second, so arguments must be passed in that order.
     */
    val config = Config(
        visibleTabsCount = 3,
        availableTabsCount = 1,
        riskMinDifference = 5.0,
        unlockChooseProductButton = false,
        unlockChooseRiskButton = false,
        serverClientId = "000000000000-local.apps.googleusercontent.com",
        brokerGuid = "6f1c2e4a-8b3d-4f5e-9a7c-1d2e3f4a5b6c",
        leaderBoardId = "CgkIlocal_leaderboard",
        appsFlyerDevKey = "localAppsFlyerDevKey",
        oneLinkId = "local",
        cognitoIdentityPoolId = "us-east-1:00000000-0000-0000-0000-000000000000",
        logGroupName = "easytradegame-client",
        logStreamNamePrefix = "android",
        logFilter = "*:I",
        policyUrlPattern = "http://127.0.0.1:27080/policy?culture=%s",
        tradeHistoryUrlPattern = "http://127.0.0.1:27080/trade-history?sessionId=%s&culture=%s",
        trustedBrokersUrlPattern = "http://127.0.0.1:27080/trusted-brokers?sessionId=%s&culture=%s",
        shareLink1 = "http://127.0.0.1:27080/share/1",
        shareLink2 = "http://127.0.0.1:27080/share/2",
        shareLink3 = "http://127.0.0.1:27080/share/3",
        marketClosedTimeout = 10000,
        marketClosedDelay = 5000,
    )
}
