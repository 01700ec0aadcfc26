/*
 * Reads from the features whether product selection is unlocked, and passes null through when no
 * features object is given.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.data.models.UserStatus

internal object UnlockChooseProductButtonMapper : Function<UserStatus.UnlockableFeatures?, Boolean?> {
    override fun apply(features: UserStatus.UnlockableFeatures?): Boolean? {
        return features?.isProductSelectionUnlocked
    }
}
