// Stand-in for Google Play services' ImageManager (the real one works through the Google Play services app on the device, which a Robolectric run does not have): loads the drawable for an android.resource,
// content or file Uri, or the placeholder when it cannot, and hands it to the listener on the main thread.
package com.google.android.gms.common.images

import android.content.ContentResolver
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

class ImageManager private constructor(private val context: Context) {
    fun interface OnImageLoadedListener {
        fun onImageLoaded(uri: Uri, drawable: Drawable?, isRequestedDrawable: Boolean)
    }

    fun loadImage(listener: OnImageLoadedListener, uri: Uri?, placeholderResId: Int) {
        val loaded = uri?.let { runCatching { load(it) }.onFailure { e -> Log.w("ImageManager", "Cannot load $uri: $e") }.getOrNull() }
        val drawable = loaded ?: runCatching { context.getDrawable(placeholderResId) }.getOrNull()
        Handler(Looper.getMainLooper()).post { listener.onImageLoaded(uri ?: Uri.EMPTY, drawable, loaded != null) }
    }

    private fun load(uri: Uri): Drawable? {
        val segments = uri.pathSegments
        if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE && segments.size == 2) {
            val pkg = uri.authority ?: context.packageName
            val res = if (pkg == context.packageName) context.resources else context.packageManager.getResourcesForApplication(pkg)
            @Suppress("DiscouragedApi")
            val id = res.getIdentifier(segments[1], segments[0], pkg)
            return if (id != 0) res.getDrawable(id, null) else null
        }
        return context.contentResolver.openInputStream(uri)?.use { Drawable.createFromStream(it, uri.toString()) }
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = ImageManager(context.applicationContext)
    }
}
