/*
 * Turns the unlockable features into an Event carrying true when the ten unlocked achievements
 * alert flag is set.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.UserStatus

internal object TenUnlockedAchievementsTipMapper : Function<UserStatus.UnlockableFeatures?, Event<Boolean>?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Event<Boolean>? {
        return if (features != null && features.is10UnlockedAchievementsAlert) {
            Event(features.is10UnlockedAchievementsAlert)
        } else {
            // A null features object or a cleared flag gives null rather than an Event of false.
            null
        }
    }
}
