/*
 * Builds the content of a popup shown after a deal is opened. It watches the deal's product in the
 * products repository and turns it into a product name, a localized up or down label and a
 * duration in whole minutes. The OK button closes the popup with an empty event.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel
import java.util.concurrent.TimeUnit

class WellDoneViewModel(
    application: Application,
    openedDeal: OptionDeal,
    productsRepository: ProductsRepository,
    private val localizationRepository: LocalizationRepository
) : PopupViewModel<Any>(application) {

    data class WellDoneInfo(
        val productName: String,
        val direction: String,
        val minutes: String)

    /**
     * The mapping runs again each time the product LiveData emits, so the popup follows later
     * changes to the product.
     */
    val infoLiveData: LiveData<WellDoneInfo> =
        Transformations.map(productsRepository.get(openedDeal.productId)) {
            if (it != null) {
                // The minute conversion truncates: a durationSec of 90 shows "1", and anything
                // under 60 shows "0".
                WellDoneInfo(
                    it.productName,
                    getDealType(openedDeal),
                    TimeUnit.MINUTES.convert(it.durationSec.toLong(), TimeUnit.SECONDS).toString()
                )
            } else {
                // A missing product is passed on as null, so observers must handle a null value.
                null
            }
        }

    fun okClicked() {
        closePopupEventLiveData.value = Event()
    }

    // Option type 0 is an "up" deal, 1 is a "down" deal
    private fun getDealType(deal: OptionDeal) =
        when (deal.optionType.toInt()) {
            // The direction text comes from localization keys, and any optionType other than 0 or
            // 1 throws a RuntimeException.
            0 ->
                localizationRepository.localization.getValue("label_up")
            1 ->
                localizationRepository.localization.getValue("label_down")
            else -> throw RuntimeException("unknown deal type")
        }
}
