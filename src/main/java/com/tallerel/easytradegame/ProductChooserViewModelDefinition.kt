/*
 * Builds a ProductChooserViewModel for Koin entirely from the module's instance registry, and
 * never reads the lookup parameters. It resolves the Application, ProductsRepository,
 * CurrentSpotsRepository and StatusRepository by type, casts each result to its constructor type
 * and passes them positionally.
 */
package com.tallerel.easytradegame

internal class ProductChooserViewModelDefinition(private val thisModule: org.koin.dsl.context.ModuleDefinition) : Function1<org.koin.core.parameter.ParameterList,
        com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel> {

    override fun invoke(params: org.koin.core.parameter.ParameterList): com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel {
        // Keep these four lookups in constructor order, because every value is cast before it is
        // passed. A CurrentSpotsRepository placed where ProductsRepository belongs compiles, but
        // throws ClassCastException when the view model is requested.
        return com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel(thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                android.app.Application::class, null, org.koin.core.parameter.emptyParameterDefinition())) as android.app.Application, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                com.tallerel.easytradegame.domain.product.ProductsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.product.ProductsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.status.StatusRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.status.StatusRepository)
    }

}
