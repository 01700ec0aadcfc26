/*
 * Placeholder tab model that holds only the isLocked flag given at construction.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

class EmptyTabViewModel(val isLocked: Boolean): TabViewModel()
