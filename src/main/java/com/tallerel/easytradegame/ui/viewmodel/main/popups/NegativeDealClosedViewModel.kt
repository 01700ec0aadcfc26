/*
 * Exposes a closed deal's opening and closing premium amounts as absolute values, and closes the
 * popup when OK is clicked.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

import kotlin.math.absoluteValue

class NegativeDealClosedViewModel(
    application: Application,
    closedDeal: OptionDeal
): PopupViewModel<Any>(application) {

    /**
     * Construction throws if the close state or either premium amount is null.
     */
    val risk: Double = closedDeal.openState.premiumAmountAccBaseCurrency!!.absoluteValue
    val payout: Double = closedDeal.closeState!!.premiumAmountAccBaseCurrency!!.absoluteValue

    fun okClicked() {
        closePopupEventLiveData.value = Event()
    }
}
