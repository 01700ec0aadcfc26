/*
 * Builds a MainViewModel by resolving eight dependencies from the module's instance registry and
 * passing them to its constructor by position. The first five are the same as in the launcher and
 * sign-in factories: Application, the "default" and "extra" GoogleSignInClient bindings,
 * RESTInterface and EventBus. StatusRepository, ConfigRepository and LocalizationRepository come
 * after them. Nothing is read from the invoke parameters, and every lookup runs again on each
 * invoke call.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel
import org.greenrobot.eventbus.EventBus
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Keeps the module definition only to reach its koinContext, whose instanceRegistry serves every
 * lookup below.
 */
internal class MainViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, MainViewModel> {
    override fun invoke(params: ParameterList): MainViewModel {
        return MainViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("default", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<GoogleSignInClient>(InstanceRequest("extra", GoogleSignInClient::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<RESTInterface>(InstanceRequest("", RESTInterface::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<EventBus>(InstanceRequest("", EventBus::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<StatusRepository>(InstanceRequest("", StatusRepository::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<ConfigRepository>(InstanceRequest("", ConfigRepository::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<LocalizationRepository>(InstanceRequest("", LocalizationRepository::class, null, emptyParameterDefinition())))
    }
}
