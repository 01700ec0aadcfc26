/*
 * Sealed base of the chart tab models, so a when over it can be exhaustive.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

sealed class TabViewModel {

}
