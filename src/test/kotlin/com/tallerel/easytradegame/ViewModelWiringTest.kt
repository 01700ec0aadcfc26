package com.tallerel.easytradegame

import androidx.lifecycle.ViewModel
import com.tallerel.easytradegame.data.models.OptionDeal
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.parametersOf
import kotlin.reflect.KClass

@RunWith(AppRunner::class)
class ViewModelWiringTest {
    @Test
    fun everyViewModelResolvesThroughTheModulesWithItsCallSiteParameters() {
        TestHost.startServer()
        val state = OptionDeal.OptionDealState(0, 1.1, -10.0, -10.0, -10.0)
        val deal = OptionDeal(1, 1, 0, 0, 0, "EURUSD", 1.0, 1.0, 1.0, 1.0, 1.1, state, 0, true, state, 5.0, 5.0, 5.0, 1.1, "r", 3.0)
        val cases: List<Pair<KClass<out ViewModel>, Array<Any?>>> = listOf(
            LauncherViewModel::class to arrayOf(), SignInViewModel::class to arrayOf(), MainViewModel::class to arrayOf(),
            ChartsViewModel::class to arrayOf(), PrivacyPolicyViewModel::class to arrayOf(), WhatRUDoingViewModel::class to arrayOf(),
            LanguageChooserViewModel::class to arrayOf(), ProductChooserViewModel::class to arrayOf(),
            RiskChooserViewModel::class to arrayOf(1), WellDoneViewModel::class to arrayOf(deal),
            PositiveDealClosedViewModel::class to arrayOf(deal), NeutralDealClosedViewModel::class to arrayOf(deal),
            NegativeDealClosedViewModel::class to arrayOf(deal))
        for ((type, parameters) in cases) {
            val model: Any = TestHost.app.getKoin().instanceRegistry.resolve(InstanceRequest("", type, null, { parametersOf(*parameters) }))
            assertTrue(type.isInstance(model))
        }
    }
}
