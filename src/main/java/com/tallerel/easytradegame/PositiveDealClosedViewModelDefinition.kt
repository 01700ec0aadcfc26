/*
 * Builds a PositiveDealClosedViewModel for Koin by combining a caller-supplied OptionDeal with
 * registry lookups. Those lookups supply the Application, the products and localization
 * repositories, the REST interface and the executor registered as background. The deal is read
 * from the lookup parameters first, then every other argument is resolved and cast to its
 * constructor type.
 */
package com.tallerel.easytradegame

internal class PositiveDealClosedViewModelDefinition(private val thisModule: org.koin.dsl.context.ModuleDefinition) : Function1<org.koin.core.parameter.ParameterList,
        com.tallerel.easytradegame.ui.viewmodel.main.popups.PositiveDealClosedViewModel> {

    override fun invoke(params: org.koin.core.parameter.ParameterList): com.tallerel.easytradegame.ui.viewmodel.main.popups.PositiveDealClosedViewModel {
        // The OptionDeal must be the first lookup parameter; component1 reads that position as an
        // OptionDeal.
        val deal = params.component1<com.tallerel.easytradegame.data.models.OptionDeal>()
        // The deal is the second constructor argument, so it sits between the Application and the
        // ProductsRepository lookups. The executor is requested only under the background name, so
        // an Executor registered just as main does not satisfy this lookup.
        return com.tallerel.easytradegame.ui.viewmodel.main.popups.PositiveDealClosedViewModel(thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                android.app.Application::class, null, org.koin.core.parameter.emptyParameterDefinition())) as android.app.Application, deal,
                thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                        com.tallerel.easytradegame.domain.product.ProductsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.product.ProductsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.localization.LocalizationRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.localization.LocalizationRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.data.rest.RESTInterface::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.data.rest.RESTInterface, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "background",
                java.util.concurrent.Executor::class, null, org.koin.core.parameter.emptyParameterDefinition())) as java.util.concurrent.Executor)
    }

}
