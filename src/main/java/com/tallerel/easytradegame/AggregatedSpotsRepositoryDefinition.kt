/*
 * Builds an AggregatedSpotsRepository for Koin by resolving its three dependencies from the
 * module's container each time it is invoked. The params list is ignored, so every instance is
 * wired only from registered beans.
 */
package com.tallerel.easytradegame

import android.content.Context
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.spot.AggregatedSpotsRepository
import java.util.concurrent.Executor
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

class AggregatedSpotsRepositoryDefinition(val module: ModuleDefinition) : Function1<ParameterList, AggregatedSpotsRepository> {
    override fun invoke(params: ParameterList): AggregatedSpotsRepository {
        // Dependencies resolve in argument order: RESTInterface and Context under the empty name,
        // then the Executor named "background", which CoreModule registers as a scheduled pool
        // bound to Executor. Each result is cast with as, so a bean of another type under that
        // name throws ClassCastException here.
        return AggregatedSpotsRepository(
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       RESTInterface::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as RESTInterface,
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       Context::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as Context,
           module.koinContext.instanceRegistry.resolve(InstanceRequest("background",
                                                                       Executor::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as Executor)
    }
}
