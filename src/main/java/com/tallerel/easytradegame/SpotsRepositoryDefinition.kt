/*
 * Builds a SpotsRepository for Koin by combining the aggregated and current spot repositories with
 * the "background" executor, each resolved from the container when invoked.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.domain.spot.AggregatedSpotsRepository
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import java.util.concurrent.Executor
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

class SpotsRepositoryDefinition(val module: ModuleDefinition) : Function1<ParameterList, SpotsRepository> {
    override fun invoke(params: ParameterList): SpotsRepository {
        // Resolving the two repositories may first build them, along with what they need. The
        // "background" Executor is the scheduled pool that CoreModule registers as a single under
        // that name, so this repository and AggregatedSpotsRepository share its threads.
        return SpotsRepository(
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       AggregatedSpotsRepository::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as AggregatedSpotsRepository,
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       CurrentSpotsRepository::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as CurrentSpotsRepository,
           module.koinContext.instanceRegistry.resolve(InstanceRequest("background",
                                                                       Executor::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as Executor)
    }
}
