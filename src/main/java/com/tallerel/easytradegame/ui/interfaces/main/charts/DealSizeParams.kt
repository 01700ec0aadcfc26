/*
 * Immutable value that pairs a deal size amount with its currency string.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

data class DealSizeParams(val dealSizeValue: Double, val dealSizeCurrency: String)
