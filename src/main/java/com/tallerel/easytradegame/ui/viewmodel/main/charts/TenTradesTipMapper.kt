/*
 * Turns the unlockable features into an Event carrying true when the ten trades alert flag is set.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.UserStatus

internal object TenTradesTipMapper : Function<UserStatus.UnlockableFeatures?, Event<Boolean>?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Event<Boolean>? {
        return if (features != null && features.is10TradesAlert) {
            Event(features.is10TradesAlert)
        } else {
            // Null features or a false flag give null, not an Event of false.
            null
        }
    }
}
