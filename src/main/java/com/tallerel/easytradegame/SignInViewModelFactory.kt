/*
 * Builds a SignInViewModel with the same five dependencies, in the same order, as the launcher
 * factory: the Application, the "default" and "extra" GoogleSignInClient bindings, the
 * RESTInterface and the EventBus. Each one is looked up in the module's instance registry when
 * invoke runs.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.ui.viewmodel.signin.SignInViewModel
import org.greenrobot.eventbus.EventBus
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class SignInViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, SignInViewModel> {
    override fun invoke(params: ParameterList): SignInViewModel {
        return SignInViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("default", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("extra", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<RESTInterface>(InstanceRequest("", RESTInterface::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<EventBus>(InstanceRequest("", EventBus::class, null, emptyParameterDefinition())))
    }
}
