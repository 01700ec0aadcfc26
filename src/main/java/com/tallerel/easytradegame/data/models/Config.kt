/*
 * Holds one set of app settings as plain read-only values: tab counts, a risk difference
 * threshold, button unlock flags, string identifiers, log settings, URL patterns, share links and
 * two market-closed timings.
 */
package com.tallerel.easytradegame.data.models

/**
 * No parameter has a default, so each construction must pass all 22 values; as a data class with
 * only vals, changing one setting means building a new instance, such as with copy.
 */
data class Config(
    val visibleTabsCount: Int,
    val availableTabsCount: Int,
    val riskMinDifference: Double,
    val unlockChooseProductButton: Boolean,
    val unlockChooseRiskButton: Boolean,
    val serverClientId: String,
    val brokerGuid: String,
    val leaderBoardId: String,
    val appsFlyerDevKey: String,
    val oneLinkId: String,
    val cognitoIdentityPoolId: String,
    val logGroupName: String,
    val logStreamNamePrefix: String,
    val logFilter: String,
    val policyUrlPattern: String,
    val tradeHistoryUrlPattern: String,
    val trustedBrokersUrlPattern: String,
    val shareLink1: String,
    val shareLink2: String,
    val shareLink3: String,
    val marketClosedTimeout: Long,
    val marketClosedDelay: Long,
)
