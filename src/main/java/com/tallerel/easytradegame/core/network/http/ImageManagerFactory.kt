/*
 * Creates a Play services ImageManager for the given context.
 */
package com.tallerel.easytradegame.core.network.http

import android.content.Context
import com.google.android.gms.common.images.ImageManager

fun createImageManager(context: Context) = ImageManager.create(context)
