/*
 * Supplies Koin with a new ConfigRepository on each call, needing no dependencies and ignoring its
 * parameters.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.domain.config.ConfigRepository
import org.koin.core.parameter.ParameterList

object ConfigRepositoryDefinition : Function1<ParameterList, ConfigRepository> {
    override fun invoke(params: ParameterList): ConfigRepository {
        return ConfigRepository()
    }
}
