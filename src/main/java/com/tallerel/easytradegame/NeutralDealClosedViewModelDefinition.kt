/*
 * Builds a NeutralDealClosedViewModel for Koin, pairing the Application resolved from the registry
 * with a caller-supplied OptionDeal.
 */
package com.tallerel.easytradegame

internal class NeutralDealClosedViewModelDefinition(private val thisModule: org.koin.dsl.context.ModuleDefinition) : Function1<org.koin.core.parameter.ParameterList,
        com.tallerel.easytradegame.ui.viewmodel.main.popups.NeutralDealClosedViewModel> {

    override fun invoke(params: org.koin.core.parameter.ParameterList): com.tallerel.easytradegame.ui.viewmodel.main.popups.NeutralDealClosedViewModel {
        // Callers have to pass the OptionDeal first; component1 takes it from that position.
        val deal = params.component1<com.tallerel.easytradegame.data.models.OptionDeal>()
        return com.tallerel.easytradegame.ui.viewmodel.main.popups.NeutralDealClosedViewModel(thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                android.app.Application::class, null, org.koin.core.parameter.emptyParameterDefinition())) as android.app.Application, deal)
    }

}
