// Stand-in for the Facebook SDK's share models (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has): link and photo content built with builders that
// keep the values given.
package com.facebook.share.model

import android.graphics.Bitmap
import android.net.Uri

abstract class ShareContent<P : ShareContent<P, E>, E>

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) :
    ShareContent<ShareLinkContent, ShareLinkContent.Builder>() {
    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null
        fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }
        fun setQuote(quote: String?) = apply { this.quote = quote }
        fun build() = ShareLinkContent(contentUrl, quote)
    }
}

class SharePhoto private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }
        fun build() = SharePhoto(bitmap)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) :
    ShareContent<SharePhotoContent, SharePhotoContent.Builder>() {
    class Builder {
        private val photos = ArrayList<SharePhoto>()
        fun addPhoto(photo: SharePhoto?) = apply { photo?.let { photos += it } }
        fun build() = SharePhotoContent(photos.toList())
    }
}
