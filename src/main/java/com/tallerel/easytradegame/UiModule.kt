/*
 * Registers the game's view models with Koin as factories, so each injection builds a new
 * instance. Constructor arguments are resolved with get(), either by type alone or by a named
 * qualifier such as "default", "extra", "main" or "background". Some view models also take a value
 * that the caller passes at injection time. The extension function registers the same thirteen
 * view models into an existing module definition through definition objects.
 */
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
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.module

// Every view model is registered as a plain factory definition.
internal val uiModule = module {
    // get("default") and get("extra") resolve two separately named definitions, so both must be
    // registered elsewhere or creation fails at injection time.
    factory { LauncherViewModel(get(), get("default"), get("extra"), get(), get()) }
    factory { SignInViewModel(get(), get("default"), get("extra"), get(), get()) }
    factory { MainViewModel(get(), get("default"), get("extra"), get(), get(), get(), get(), get()) }
    // The last three arguments are qualified, and "background" is requested twice, so both of
    // those arguments resolve through the same named definition.
    factory { ChartsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get("main"), get("background"), get("background")) }
    // it.component1() takes the first parameter the caller passes when requesting this view model,
    // so the caller must supply at least one parameter.
    factory { PositiveDealClosedViewModel(get(), it.component1(), get(), get(), get(), get("background")) }
    factory { NeutralDealClosedViewModel(get(), it.component1()) }
    factory { NegativeDealClosedViewModel(get(), it.component1()) }
    factory { ProductChooserViewModel(get(), get(), get(), get()) }
    // Like the deal-closed popups, this needs a parameter from the caller in addition to its
    // injected dependencies.
    factory { RiskChooserViewModel(get(), it.component1(), get(), get(), get()) }
    factory { PrivacyPolicyViewModel(get()) }
    factory { WellDoneViewModel(get(), it.component1(), get(), get()) }
    factory { WhatRUDoingViewModel(get()) }
    factory { LanguageChooserViewModel(get(), get()) }
}

/**
 * Each definition object is built with the receiving ModuleDefinition, and the resulting
 * definition is registered as a factory.
 */
fun ModuleDefinition.uiModuleDefinition() {
    factory(definition = LauncherViewModelFactory(this))
    factory(definition = SignInViewModelFactory(this))
    factory(definition = MainViewModelFactory(this))
    factory(definition = ChartsViewModelDefinition(this))
    factory(definition = PositiveDealClosedViewModelDefinition(this))
    factory(definition = NeutralDealClosedViewModelDefinition(this))
    factory(definition = NegativeDealClosedViewModelDefinition(this))
    factory(definition = ProductChooserViewModelDefinition(this))
    factory(definition = RiskChooserViewModelDefinition(this))
    factory(definition = PrivacyPolicyViewModelFactory(this))
    factory(definition = WellDoneViewModelFactory(this))
    factory(definition = WhatRUDoingViewModelFactory(this))
    factory(definition = LanguageChooserViewModelFactory(this))
}
