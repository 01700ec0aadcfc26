/*
 * Koin factory that assembles Retrofit by resolving its collaborators from the module's registry
 * and calling createRetrofit. The GoogleSignInClient comes from the "default" binding and the
 * Executor from the "background" binding. The converter and logger are unqualified. The
 * RESTInterface arrives lazily through RestInterfaceInjector, and the base URL comes from the
 * app's api_base_url string resource.
 */
package com.tallerel.easytradegame

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.core.logging.EntryImpl
import com.tallerel.easytradegame.core.logging.Logger
import com.tallerel.easytradegame.core.network.http.createRetrofit
import java.util.concurrent.Executor
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import retrofit2.Retrofit

internal class RetrofitFactory(
  private val coreModule: CoreModule,
  private val module: ModuleDefinition
) : Function1<ParameterList, Retrofit> {
  override fun invoke(params: ParameterList): Retrofit {
    // RESTInterface is wrapped in lazy, so it is resolved only when createRetrofit's code first
    // reads it, not while this Retrofit is being built. The logger is requested by the raw Logger
    // class, so its EntryImpl type argument is not checked at resolution.
    return createRetrofit(module.koinContext.instanceRegistry.resolve<GsonConverter>(
    InstanceRequest("", GsonConverter::class, null, emptyParameterDefinition())),
    module.koinContext.instanceRegistry.resolve<GoogleSignInClient>(
    InstanceRequest("default", GoogleSignInClient::class, null, emptyParameterDefinition())),
    lazy(RestInterfaceInjector(coreModule.app, "", null,
    emptyParameterDefinition())), module.koinContext.instanceRegistry.resolve<Executor>(
    InstanceRequest("background", Executor::class, null, emptyParameterDefinition())),
    module.koinContext.instanceRegistry.resolve<Logger<EntryImpl>>(
    InstanceRequest("", Logger::class, null, emptyParameterDefinition())),
    coreModule.app.getString(R.string.api_base_url))
  }
}
