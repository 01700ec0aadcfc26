/*
 * Reads from the features whether risk selection is unlocked, and passes null through when no
 * features object is given.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.data.models.UserStatus

internal object UnlockChooseRiskButtonMapper : Function<UserStatus.UnlockableFeatures?, Boolean?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Boolean? {
        return features?.isRiskSelectionUnlocked
    }
}
