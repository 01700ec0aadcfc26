/*
 * Backs a closed-deal popup that shows the deal's absolute opening and closing premium amounts,
 * its share credit and its product name, and offers three ways out. Collect only closes the popup.
 * Plain sharing fills one of two localized templates, picked at random, into a text/plain send
 * intent and posts it; it then registers a DEAL_WON sharing with the REST interface and closes at
 * once. Facebook sharing renders a layout into a 1200 by 630 bitmap on the executor and posts it
 * as photo content; returnedFromFB later registers the sharing and closes.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View

import com.facebook.share.model.ShareContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.tallerel.easytradegame.EasyTradeGameApp
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.requests.rest.RegisterSharingRequest
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

import java.util.concurrent.Executor

import kotlin.math.absoluteValue

class PositiveDealClosedViewModel(
    application: Application,
    closedDeal: OptionDeal,
    productsRepository: ProductsRepository,
    localizationRepository: LocalizationRepository,
    private val restInterface: RESTInterface,
    private val executor: Executor
) : PopupViewModel<Any>(application) {

    companion object {
        private const val SHARE_CONTENT_WIDTH = 1200
        private const val SHARE_CONTENT_HEIGHT = 630
    }

    val risk: Double = closedDeal.openState.premiumAmountAccBaseCurrency!!.absoluteValue
    val payout: Double = closedDeal.closeState!!.premiumAmountAccBaseCurrency!!.absoluteValue
    val gift: Double = closedDeal.wonDealShareCreditUsd!!
    /**
     * Read once from the repository's current value, so it stays null if the product is not loaded
     * yet; the shared image then falls back to an empty name.
     */
    val productName = productsRepository.get(closedDeal.productId).value?.productName

    val shareEventLiveData: NullableLiveData<Event<Intent?>> = NullableLiveData()
    val shareToFBLiveData: NullableLiveData<Event<ShareContent<*, *>>> = NullableLiveData()

    private val shareTemplates = listOf(localizationRepository.template("pattern_share_text_1"),
        localizationRepository.template("pattern_share_text_2"))

    fun collectClicked() {
        closePopupEventLiveData.value = Event()
    }

    fun shareClicked() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // The payout is formatted with the precision_payout string resource and substituted for
        // the value key of the chosen template.
        val text = shareTemplates.random().execute(mapOf(Pair("value",
            (getApplication<Application>() as EasyTradeGameApp).getString(R.string.precision_payout, payout))))
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)

        shareEventLiveData.value = Event(shareIntent)
        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.DEAL_WON)
        closePopupEventLiveData.value = Event()
    }

    @SuppressLint("InflateParams")
    fun shareToFBClicked(context: Context) {
        // Inflation, layout and drawing run on the injected executor, so the result is posted with
        // postValue, which works from whatever thread the executor uses.
        executor.execute {
            val shareView = LayoutInflater.from(context).inflate(R.layout.view_share_content, null, false)
            shareView.findViewById<TextView>(R.id.tvDescription).showText(mapOf(
                Pair("value", context.getString(R.string.precision_payout, payout)),
                Pair("name", productName ?: "")))

            // EXACTLY specs force the view to 1200 by 630 pixels, the same as the bitmap, before
            // layout places it at the origin and draw paints it onto the canvas.
            shareView.measure(View.MeasureSpec.makeMeasureSpec(SHARE_CONTENT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(SHARE_CONTENT_HEIGHT, View.MeasureSpec.EXACTLY))
            shareView.layout(0, 0, shareView.measuredWidth, shareView.measuredHeight)
            val bitmap = Bitmap.createBitmap(SHARE_CONTENT_WIDTH, SHARE_CONTENT_HEIGHT, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            shareView.draw(canvas)

            val sharePhoto= SharePhoto.Builder().setBitmap(bitmap).build()
            val content = SharePhotoContent.Builder().addPhoto(sharePhoto).build()
            shareToFBLiveData.postValue(Event(content))
        }
    }

    /**
     * Unlike shareClicked, this registers the sharing only on return, not at the point where the
     * content is posted.
     */
    fun returnedFromFB() {
        restInterface.registerSharing(RegisterSharingRequest.SharedEventType.DEAL_WON)
        closePopupEventLiveData.value = Event()
    }
}
