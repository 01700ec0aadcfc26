/*
 * Immutable snapshot of control values in which every field is nullable, including the two Boolean
 * pairs for product and risk buttons.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

data class ControlsState(
        val productName: String?,
        val risk: Double?,
        val durationInSec: Int?,
        val expirationTime: Long?,
        val productButtonState: Pair<Boolean, Boolean>?,
        val riskButtonState: Pair<Boolean, Boolean>?
)
