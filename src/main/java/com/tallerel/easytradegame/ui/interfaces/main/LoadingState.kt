/*
 * Names which part of the main screen is loading, or all loaded.
 */
package com.tallerel.easytradegame.ui.interfaces.main

enum class LoadingState {
    ALL_LOADED,
    TABS_LOADING,
    CONTROLS_LOADING,
    CHART_LOADING
}
