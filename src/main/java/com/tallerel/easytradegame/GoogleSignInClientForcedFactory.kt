/*
 * Koin factory that builds a GoogleSignInClient the same way as GoogleSignInClientFactory. It
 * resolves the Context and ConfigRepository from the module's registry and passes them to
 * createSignInClient, differing only in passing true as the last flag.
 */
package com.tallerel.easytradegame

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.core.google.signin.createSignInClient
import com.tallerel.easytradegame.domain.config.ConfigRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class GoogleSignInClientForcedFactory(
  private val module: ModuleDefinition
) : Function1<ParameterList, GoogleSignInClient> {
  override fun invoke(params: ParameterList): GoogleSignInClient {
    // The trailing true is the single difference from the non-forced factory. Resolution uses an
    // empty qualifier, no scope and no parameters, so params is ignored.
    return createSignInClient(module.koinContext.instanceRegistry.resolve<Context>(
    InstanceRequest("", Context::class, null, emptyParameterDefinition())),
    module.koinContext.instanceRegistry.resolve<ConfigRepository>(
    InstanceRequest("", ConfigRepository::class, null, emptyParameterDefinition())), true)
  }
}
