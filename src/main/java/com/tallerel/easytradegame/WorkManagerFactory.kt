/*
 * Koin factory that ignores its parameters and returns the WorkManager singleton from the
 * no-argument getInstance.
 */
package com.tallerel.easytradegame

import androidx.work.WorkManager
import org.koin.core.parameter.ParameterList

internal object WorkManagerFactory : Function1<ParameterList, WorkManager> {
  override fun invoke(params: ParameterList): WorkManager {
    return WorkManager.getInstance()
  }
}
