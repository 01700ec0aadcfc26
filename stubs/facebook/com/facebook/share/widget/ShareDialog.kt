// Stand-in for the Facebook SDK's ShareDialog (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has): shows link or photo content through an ACTION_SEND
// Intent started for result with REQUEST_CODE; the result, forwarded through the CallbackManager, is reported to the
// registered FacebookCallback (RESULT_OK = onSuccess, otherwise onCancel).
package com.facebook.share.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhotoContent
import java.io.File

class ShareDialog private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    constructor(activity: Activity) : this(activity, null)
    constructor(fragment: Fragment) : this(null, fragment)

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        (callbackManager as CallbackManagerImpl).register(REQUEST_CODE) { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(Sharer.Result())
            else callback.onCancel()
            true
        }
    }

    fun canShow(content: ShareContent<*, *>) = content is ShareLinkContent || content is SharePhotoContent

    fun show(content: ShareContent<*, *>) {
        val context: Context = activity ?: fragment!!.requireContext()
        val intent = Intent(Intent.ACTION_SEND)
        when (content) {
            is ShareLinkContent -> intent.setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(content.quote, content.contentUrl?.toString()).joinToString("\n"))
            is SharePhotoContent -> intent.setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                ArrayList(content.photos.mapNotNull { it.bitmap }.mapIndexed { i, bitmap -> savePng(context, bitmap, i) }))
        }
        if (fragment != null) fragment.startActivityForResult(intent, REQUEST_CODE)
        else activity!!.startActivityForResult(intent, REQUEST_CODE)
    }

    private fun savePng(context: Context, bitmap: Bitmap, index: Int): Uri {
        val file = File(context.cacheDir, "facebook_share_$index.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    companion object {
        const val REQUEST_CODE = 0xface
    }
}
