package com.tallerel.easytradegame.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData

/**
 * Generic popup ViewModel in charge of handling the neutral popup operations
 * plus providing partial abstract implementation for concrete inheritors
 */
abstract class PopupViewModel<Result>(application: Application) : AndroidViewModel(application) {

    /**
     * Event that represents a request to close the popup, possibly returning an associated result
     */
    val closePopupEventLiveData = NullableLiveData<Event<Result?>>()

    /**
     * Method invoked when user clicks on the grayed out background mask
     */
    fun maskClicked() {
        // Closes the popup with a content-less event, so no result is returned; dismissing through
        // the mask counts as a cancel.
        closePopupEventLiveData.value = Event()
    }

    /**
     * Method invoked when user clicks on the popup container (modal and dialog popups)
     */
    fun popupClicked() { }

    /**
     * Method invoked when user clicks on the close icon
     */
    fun closeClicked() {
        // The close icon behaves exactly like a mask click: it closes with no result attached.
        closePopupEventLiveData.value = Event()
    }
}
