/*
 * A popup that asks whether to keep a deal or close it. Each button closes the popup, with true
 * meaning close the deal and false meaning keep it.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

class WhatRUDoingViewModel(application: Application) : PopupViewModel<Boolean>(application) {

    fun keepClicked() {
        closePopupEventLiveData.value = Event(false)
    }

    fun closeDealClicked() {
        closePopupEventLiveData.value = Event(true)
    }
}
