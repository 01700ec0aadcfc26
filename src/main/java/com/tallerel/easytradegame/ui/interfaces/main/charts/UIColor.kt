/*
 * Enum of two colour categories, positive and neutral, with ordinals in that order.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

enum class UIColor {
    POSITIVE,
    NEUTRAL
}
