/*
 * Pairs a risk value with a flag marking that risk choice as locked, outside the chooser item
 * hierarchy.
 */
package com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser

data class RiskViewModel(
    val risk:Double,
    val isLocked:Boolean
)
