/*
 * Builds a WellDoneViewModel from one value supplied by the caller and three from the registry.
 * Unlike the other factories here, it reads the invoke parameters to get the OptionDeal. The
 * Application, ProductsRepository and LocalizationRepository are resolved from the module's
 * instance registry.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WellDoneViewModel
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class WellDoneViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, WellDoneViewModel> {
    override fun invoke(params: ParameterList): WellDoneViewModel {
        // Takes the first entry of the parameter list as the OptionDeal, so the caller must pass
        // the deal as the first parameter when requesting this view model.
        val deal = params.component1<OptionDeal>()
        return WellDoneViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())),
            deal,
            thisModule.koinContext.instanceRegistry.resolve<ProductsRepository>(InstanceRequest("", ProductsRepository::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<LocalizationRepository>(InstanceRequest("", LocalizationRepository::class, null, emptyParameterDefinition())))
    }
}
