/*
 * Turns the user's unlockable features into an Event carrying true when the five profitable deals
 * alert flag is set.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.UserStatus

internal object FiveProfitableDealsTipMapper : Function<UserStatus.UnlockableFeatures?, Event<Boolean>?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Event<Boolean>? {
        return if (features != null && features.is5ProfitableDealsAlert) {
            Event(features.is5ProfitableDealsAlert)
        } else {
            // Null features or a false flag yield null, not an Event of false.
            null
        }
    }
}
