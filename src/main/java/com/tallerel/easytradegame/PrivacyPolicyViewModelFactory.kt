/*
 * Builds a PrivacyPolicyViewModel whose only dependency is the Application, fetched from the
 * module's instance registry each time invoke runs.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.tallerel.easytradegame.ui.viewmodel.signin.popups.PrivacyPolicyViewModel
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class PrivacyPolicyViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, PrivacyPolicyViewModel> {
    override fun invoke(params: ParameterList): PrivacyPolicyViewModel {
        // The params argument is unused, so callers need not pass any parameters for this view
        // model.
        return PrivacyPolicyViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())))
    }
}
