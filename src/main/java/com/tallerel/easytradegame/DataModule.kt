/*
 * Registers RESTInterface with Koin as a lazily created single instance built from beans that
 * other definitions provide. Retrofit, EventBus and GsonConverter come from CoreModule's
 * definitions and the Application from the container, all under the empty name, while
 * ConfigRepository is handed over as a Kotlin Lazy instead. dataModuleDefinition applies the
 * module to a Koin module block.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.config.ConfigRepository
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import retrofit2.Retrofit

class DataModule(val app: EasyTradeGameApp) : Function1<ModuleDefinition, Unit> {
    override fun invoke(module: ModuleDefinition) {
        // The four direct dependencies are resolved in argument order when RESTInterface is first
        // requested. Each one is cast, so a bean of a different type under the empty name throws
        // here.
        module.definitions.add(BeanDefinition("",
                                              RESTInterface::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ ->
            RESTInterface(module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                                      Retrofit::class,
                                                                                      null,
                                                                                      emptyParameterDefinition())) as Retrofit,
                          module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                                      EventBus::class,
                                                                                      null,
                                                                                      emptyParameterDefinition())) as EventBus,
                          module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                                      GsonConverter::class,
                                                                                      null,
                                                                                      emptyParameterDefinition())) as GsonConverter,
                          module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                                      Application::class,
                                                                                      null,
                                                                                      emptyParameterDefinition())) as Application,
                          lazy {
                              // ConfigRepository is not resolved while RESTInterface is built. The
                              // lookup goes through the application's Koin instance on the first
                              // read of the Lazy, and Kotlin's default lazy synchronizes that
                              // first read across threads and keeps its result for every later
                              // read.
                              app.getKoin().instanceRegistry.resolve(InstanceRequest("",
                                                                                     ConfigRepository::class,
                                                                                     null,
                                                                                     emptyParameterDefinition())) as ConfigRepository
                          })
        }))
    }
}

/**
 * Lets a module block write dataModuleDefinition(app) to add the RESTInterface definition to its
 * receiver.
 */
fun ModuleDefinition.dataModuleDefinition(app: EasyTradeGameApp) = DataModule(app)(this)
