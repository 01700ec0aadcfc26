/*
 * Builds a ChartsViewModel for Koin by pulling each of its thirteen constructor arguments out of
 * the module's instance registry. The passed ParameterList is never read: every argument comes
 * from a resolve call keyed by a type and a name string, and each result is cast to the type the
 * constructor expects. Every requested type and name pair must already be registered when invoke
 * runs, because all thirteen lookups happen before the view model exists.
 */
package com.tallerel.easytradegame

/**
 * Implements Function1 so the module can hold an instance as its factory function; thisModule
 * supplies the koinContext whose instanceRegistry answers each lookup.
 */
internal class ChartsViewModelDefinition(private val thisModule: org.koin.dsl.context.ModuleDefinition) : Function1<org.koin.core.parameter.ParameterList,
        com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel> {

    /**
     * Each call builds a new ChartsViewModel and resolves all of its dependencies again from the
     * registry.
     */
    override fun invoke(params: org.koin.core.parameter.ParameterList): com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel {
        // Arguments are positional, so the resolve calls must stay in the constructor's parameter
        // order. Swapping two repository lookups still compiles because of the casts, but fails at
        // run time with ClassCastException. The two Executor lookups differ only by name, main
        // before background, so swapping those names raises no error and simply hands the view
        // model the wrong executor. The ScheduledExecutorService is a separate lookup under the
        // same background name and a different type.
        return com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel(thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                android.app.Application::class, null, org.koin.core.parameter.emptyParameterDefinition())) as android.app.Application, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "", com.tallerel.easytradegame.domain.config.ConfigRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.config.ConfigRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.product.ProductsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.product.ProductsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "", com.tallerel.easytradegame.domain.spot.SpotsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.spot.SpotsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "", com.tallerel.easytradegame.domain.deal.DealsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.deal.DealsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "", com.tallerel.easytradegame.domain.status.StatusRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.status.StatusRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.data.rest.RESTInterface::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.data.rest.RESTInterface, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "", com.tallerel.easytradegame.domain.localization.LocalizationRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.localization.LocalizationRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "main", java.util.concurrent.Executor::class, null, org.koin.core.parameter.emptyParameterDefinition())) as java.util.concurrent.Executor, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "background",
                java.util.concurrent.Executor::class, null, org.koin.core.parameter.emptyParameterDefinition())) as java.util.concurrent.Executor, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "background",
                java.util.concurrent.ScheduledExecutorService::class, null, org.koin.core.parameter.emptyParameterDefinition())) as java.util.concurrent.ScheduledExecutorService)
    }

}
