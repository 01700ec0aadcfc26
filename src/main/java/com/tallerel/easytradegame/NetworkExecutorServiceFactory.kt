/*
 * Koin factory that ignores its parameters and creates a scheduled thread pool sized by
 * EasyTradeGameApp.NETWORK_THREADS_COUNT.
 */
package com.tallerel.easytradegame

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.koin.core.parameter.ParameterList

internal object NetworkExecutorServiceFactory : Function1<ParameterList, ScheduledExecutorService> {
  override fun invoke(params: ParameterList): ScheduledExecutorService {
    // Each call builds a separate pool, so how many pools exist depends on how Koin registers this
    // factory.
    return Executors.newScheduledThreadPool(EasyTradeGameApp.NETWORK_THREADS_COUNT)
  }
}
