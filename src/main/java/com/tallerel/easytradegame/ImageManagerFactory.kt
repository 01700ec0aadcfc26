/*
 * Koin factory that resolves the registered Context from the module's registry and passes it to
 * createImageManager to produce an ImageManager.
 */
package com.tallerel.easytradegame

import android.content.Context
import com.google.android.gms.common.images.ImageManager
import com.tallerel.easytradegame.core.network.http.createImageManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class ImageManagerFactory(
  private val module: ModuleDefinition
) : Function1<ParameterList, ImageManager> {
  override fun invoke(params: ParameterList): ImageManager {
    // The lookup uses an empty qualifier, no scope and empty parameters, so the incoming params
    // never reach createImageManager.
    return createImageManager(module.koinContext.instanceRegistry.resolve<Context>(
    InstanceRequest("", Context::class, null, emptyParameterDefinition())))
  }
}
