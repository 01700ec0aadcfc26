/*
 * Holds a user's status as nested immutable records: the balance with an optional top-up alert, an
 * optional low-balance prompt, feature-unlock progress with alert flags, and whether this device
 * is active.
 */
package com.tallerel.easytradegame.data.models

data class UserStatus(
    val userBalance: UserBalance,
    val lowBalance: LowBalance?,
    val unlockableFeatures: UnlockableFeatures,
    val deviceActivity: DeviceActivity
) {
    /**
     * The topUpAlertType and topUpAmount fields are nullable, so readers must handle null.
     */
    data class UserBalance(
        val balance: Double,
        val profit: Double,
        val isTopUpAlert: Boolean,
        val topUpAlertType: Byte?,
        val topUpAmount: Double?
    )

    /**
     * The parent stores this as nullable, so callers must check for null before reading dealsLeft.
     */
    data class LowBalance(
        val dealsLeft: Int,
        val shareBonusAmountUsd: Double,
        val sharePromptType: Int
    )

    /**
     * The locked product IDs and names are separate lists, and no code here ties their lengths
     * together.
     */
    data class UnlockableFeatures(
        val availableTabsCount: Int,
        val isProductSelectionUnlocked: Boolean,
        val isRiskSelectionUnlocked: Boolean,
        val lockedProductIds: List<Int>,
        val lockedProductNames: List<String>,
        val lockedRiskLevel: Double,
        val unlockedInstrumentCount: Int,
        val isUnlockedTabsAlert: Boolean,
        val isUnlockedRiskAlert: Boolean,
        val isUnlockedProductsAlert: Boolean,
        val alertUnlockedProductNames: List<String>,
        val is10UnlockedAchievementsAlert: Boolean,
        val is3ProfitableDealsAlert: Boolean,
        val is5ProfitableDealsAlert: Boolean,
        val is10TradesAlert: Boolean,
        val isLeaderBoardRankUpgradeAlert: Boolean
    )

    data class DeviceActivity(
        val isMyDeviceActive: Boolean
    )
}
