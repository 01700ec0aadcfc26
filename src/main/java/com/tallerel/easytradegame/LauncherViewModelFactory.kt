/*
 * Builds a LauncherViewModel from five registry lookups: the Application, two GoogleSignInClient
 * instances told apart by the names "default" and "extra", the RESTInterface and the EventBus. The
 * params list passed to invoke is ignored.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.ui.viewmodel.launcher.LauncherViewModel
import org.greenrobot.eventbus.EventBus
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class LauncherViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, LauncherViewModel> {
    override fun invoke(params: ParameterList): LauncherViewModel {
        // Arguments are positional, so the lookups must stay in the constructor's order. The two
        // sign-in clients share one type, so swapping their names would still compile but would
        // hand each client to the wrong parameter.
        return LauncherViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("default", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("extra", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<RESTInterface>(InstanceRequest("", RESTInterface::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<EventBus>(InstanceRequest("", EventBus::class, null, emptyParameterDefinition())))
    }
}
