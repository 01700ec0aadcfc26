/*
 * Lists the kinds of content the main screen can switch between.
 */
package com.tallerel.easytradegame.ui.interfaces.main

enum class MainFragmentType {
    CHARTS,
    CLOSED_DEALS,
    TRUSTED_BROKERS,
    PRIVACY_POLICY,
    LANGUAGE
}
