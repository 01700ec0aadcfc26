/*
 * Koin factory that ignores its parameters and returns a newly constructed LoggerImpl on each
 * call.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.core.logging.LoggerImpl
import org.koin.core.parameter.ParameterList

internal object LoggerImplFactory : Function1<ParameterList, LoggerImpl> {
  override fun invoke(params: ParameterList): LoggerImpl {
    return LoggerImpl()
  }
}
