/*
 * Immutable value that pairs whether a button is enabled with whether it shows a loading state.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

data class ButtonState(
        val isEnabled: Boolean,
        val isLoading: Boolean
)
