/*
 * Builds a StatusRepository for Koin from the Context registered under the empty name, and ignores
 * the parameter list.
 */
package com.tallerel.easytradegame

import android.content.Context
import com.tallerel.easytradegame.domain.status.StatusRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

class StatusRepositoryDefinition(val module: ModuleDefinition) : Function1<ParameterList, StatusRepository> {
    override fun invoke(params: ParameterList): StatusRepository {
        // The Context is looked up again on each invoke and cast, so a bean of another type under
        // that name throws ClassCastException.
        return StatusRepository(
           module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                       Context::class,
                                                                       null,
                                                                       emptyParameterDefinition())) as Context)
    }
}
