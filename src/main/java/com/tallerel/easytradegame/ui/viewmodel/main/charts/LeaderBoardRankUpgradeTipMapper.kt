/*
 * Turns the unlockable features into an Event carrying true when the leaderboard rank upgrade
 * alert flag is set.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.UserStatus

internal object LeaderBoardRankUpgradeTipMapper : Function<UserStatus.UnlockableFeatures?, Event<Boolean>?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Event<Boolean>? {
        return if (features != null && features.isLeaderBoardRankUpgradeAlert) {
            Event(features.isLeaderBoardRankUpgradeAlert)
        } else {
            // A null features object or a cleared flag yields null rather than an Event of false.
            null
        }
    }
}
