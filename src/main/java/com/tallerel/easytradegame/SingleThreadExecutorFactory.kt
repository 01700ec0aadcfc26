/*
 * Koin factory that ignores its parameters and returns a new single-thread ExecutorService on each
 * call, so tasks submitted to it run one at a time in submission order.
 */
package com.tallerel.easytradegame

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.koin.core.parameter.ParameterList

internal object SingleThreadExecutorFactory : Function1<ParameterList, ExecutorService> {
  override fun invoke(params: ParameterList): ExecutorService {
    return Executors.newSingleThreadExecutor()
  }
}
