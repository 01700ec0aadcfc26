/*
 * Seven tip kinds as enum constants, whose ordinals follow declaration order.
 */
package com.tallerel.easytradegame.ui.interfaces.main.charts

enum class TipType {
    UP_DOWN,
    UNLOCK_INSTRUMENTS,
    UNLOCK_RISKS,
    DEAL_TIME,
    UNLOCK_TABS,
    UNLOCK_SPECIFIC_INSTRUMENT,
    UNLOCK_SPECIFIC_RISK
}
