/*
 * Builds a CurrentSpotsRepository for Koin from one dependency, the Context registered under the
 * empty name, and ignores the parameter list passed in.
 */
package com.tallerel.easytradegame

import android.content.Context
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

class CurrentSpotsRepositoryDefinition(val module: ModuleDefinition) : Function1<ParameterList, CurrentSpotsRepository> {
    override fun invoke(params: ParameterList): CurrentSpotsRepository {
        // The Context is resolved on each invoke and cast, so a bean of another type under that
        // name throws ClassCastException.
        return CurrentSpotsRepository(
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       Context::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as Context)
    }
}
