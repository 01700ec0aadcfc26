/*
 * Builds a RiskChooserViewModel for Koin from a caller-supplied product id plus the Application
 * and the products, status and config repositories resolved from the registry. The id is taken
 * from the lookup parameters and narrowed to Int before any registry lookup, then passed as the
 * second constructor argument.
 */
package com.tallerel.easytradegame

internal class RiskChooserViewModelDefinition(private val thisModule: org.koin.dsl.context.ModuleDefinition) : Function1<org.koin.core.parameter.ParameterList,
        com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel> {

    override fun invoke(params: org.koin.core.parameter.ParameterList): com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel {
        // Accepting any Number lets callers pass an Int, a Long or a Double, and toInt narrows it:
        // 12L gives 12 and 3.9 truncates to 3. A Long outside the Int range keeps only its low 32
        // bits.
        val productId = params.component1<Number>().toInt()
        // The order is fixed by the constructor: Application, productId, ProductsRepository,
        // StatusRepository, then ConfigRepository. Each resolved value is cast, so a misordered
        // lookup throws ClassCastException at run time.
        return com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel(thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("",
                android.app.Application::class, null, org.koin.core.parameter.emptyParameterDefinition())) as android.app.Application, productId, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.product.ProductsRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.product.ProductsRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.status.StatusRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.status.StatusRepository, thisModule.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest(
                "",
                com.tallerel.easytradegame.domain.config.ConfigRepository::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.tallerel.easytradegame.domain.config.ConfigRepository)
    }

}
