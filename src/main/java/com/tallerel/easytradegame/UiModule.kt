package com.tallerel.easytradegame

import com.tallerel.easytradegame.ui.viewmodel.launcher.LauncherViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.LanguageChooserViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.NegativeDealClosedViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.NeutralDealClosedViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.PositiveDealClosedViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WellDoneViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WhatRUDoingViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.SignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.popups.PrivacyPolicyViewModel
import org.koin.dsl.module.module

// Every view model is registered as a plain factory definition.
internal val uiModule = module {
    // Each get() is resolved by the type of the matching constructor parameter, so a parameter
    // type with no definition in any loaded module fails when the view model is created, not at
    // compile time.
    factory { LauncherViewModel(get(), get(), get(), get()) }
    // Factory scope means every injection builds a fresh instance, so screens never share view
    // model state through this module.
    factory { SignInViewModel(get(), get(), get(), get(), get(), get(), get()) }
    // The number of get() calls must match the constructor's parameter count.
    factory { MainViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChartsViewModel(get(), get(), get(), get()) }
    factory { PositiveDealClosedViewModel(get(), get(), get(), get(), get()) }
    factory { NeutralDealClosedViewModel(get(), get(), get()) }
    factory { NegativeDealClosedViewModel(get(), get(), get()) }
    factory { ProductChooserViewModel(get(), get()) }
    factory { RiskChooserViewModel(get()) }
    factory { PrivacyPolicyViewModel(get(), get(), get()) }
    factory { WellDoneViewModel(get(), get(), get(), get(), get()) }
    factory { WhatRUDoingViewModel(get(), get(), get(), get(), get()) }
    factory { LanguageChooserViewModel(get(), get(), get()) }
}
