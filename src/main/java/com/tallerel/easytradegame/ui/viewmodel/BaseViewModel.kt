package com.tallerel.easytradegame.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.interfaces.ScreenType

/**
 * Base viewmodel that defines common behavior among the viewmodels
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Event that represents a screen open request
     */
    val openScreenEventLiveData = NullableLiveData<Event<ScreenType>>()
}
