/*
 * Matches Koin's definition signature and creates a fresh MainExecutor on each invocation,
 * ignoring the ParameterList passed in.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.core.threads.MainExecutor
import org.koin.core.parameter.ParameterList

internal object MainExecutorProvider : Function1<ParameterList, MainExecutor> {
    override fun invoke(params: ParameterList): MainExecutor {
        return MainExecutor()
    }
}
