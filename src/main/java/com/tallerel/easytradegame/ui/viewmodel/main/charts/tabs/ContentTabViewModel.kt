package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

import androidx.lifecycle.LiveData

import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams

import java.text.DecimalFormat

/**
 * Tab that shows one product's chart data. Every value is exposed as LiveData so the tab view
 * observes it instead of reading it once. Sealed like TabViewModel, so a when over the tabs covers
 * ticket and deal tabs.
 */
sealed class ContentTabViewModel: TabViewModel() {

    abstract fun productLiveData(): LiveData<Product>
    abstract fun productNameLiveData(): LiveData<String>
    abstract fun spotsLiveData(): LiveData<Set<Spot>>
    abstract fun spotsFormatLiveData(): LiveData<DecimalFormat>
    abstract fun currentSpotLiveData(): LiveData<String>
    abstract fun riskLiveData(): LiveData<Double>
    abstract fun dealSizeLiveData(): LiveData<DealSizeParams>
    abstract fun marketClosedLiveData(): LiveData<Boolean>

    abstract fun resetProposals()
    /**
     * Stops the tab's market-closed monitor, once the tab is dropped.
     */
    abstract fun clear()
    /**
     * Only the emission matters; the Any payload carries no data.
     */
    abstract fun proposalsResetRequiredLiveData(): LiveData<Any>
}
