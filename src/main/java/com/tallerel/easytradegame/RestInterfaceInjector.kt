/*
 * Deferred lookup of RESTInterface through the Koin instance reachable from a ComponentCallbacks.
 * It is passed to lazy, so the lookup runs once, on first access, rather than at construction.
 */
package com.tallerel.easytradegame

import android.content.ComponentCallbacks
import com.tallerel.easytradegame.data.rest.RESTInterface
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope

class RestInterfaceInjector(
  private val callbacks: ComponentCallbacks,
  private val qualifier: String,
  private val scope: Scope?,
  private val parameters: () -> ParameterList
) : Function0<RESTInterface> {
  /**
   * Every direct invoke performs a new registry resolve with the stored qualifier, scope and
   * parameter supplier. Caching comes only from the wrapping lazy.
   */
  override fun invoke(): RESTInterface {
    return callbacks.getKoin().instanceRegistry.resolve<RESTInterface>(
    InstanceRequest(qualifier, RESTInterface::class, scope, parameters))
  }
}
