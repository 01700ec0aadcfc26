/*
 * Koin factory that ignores its parameters and creates a scheduled thread pool with
 * EasyTradeGameApp.BACKGROUND_CORE_POOL_SIZE core threads, a new pool per call.
 */
package com.tallerel.easytradegame

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.koin.core.parameter.ParameterList

internal object ScheduledExecutorServiceFactory :
    Function1<ParameterList, ScheduledExecutorService> {
  override fun invoke(params: ParameterList): ScheduledExecutorService {
    return Executors.newScheduledThreadPool(EasyTradeGameApp.BACKGROUND_CORE_POOL_SIZE)
  }
}
