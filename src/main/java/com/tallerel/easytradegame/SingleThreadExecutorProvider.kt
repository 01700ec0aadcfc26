/*
 * Matches Koin's definition signature and returns a brand-new single-thread ExecutorService per
 * invocation; the receiver owns that thread and its shutdown.
 */
package com.tallerel.easytradegame

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.koin.core.parameter.ParameterList

internal object SingleThreadExecutorProvider : Function1<ParameterList, ExecutorService> {
    override fun invoke(params: ParameterList): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}
