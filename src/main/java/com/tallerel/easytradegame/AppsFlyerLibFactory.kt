/*
 * Koin factory that ignores its parameters and returns the process-wide AppsFlyerLib singleton
 * from getInstance.
 */
package com.tallerel.easytradegame

import com.appsflyer.AppsFlyerLib
import org.koin.core.parameter.ParameterList

internal object AppsFlyerLibFactory : Function1<ParameterList, AppsFlyerLib> {
  override fun invoke(params: ParameterList): AppsFlyerLib {
    return AppsFlyerLib.getInstance()
  }
}
