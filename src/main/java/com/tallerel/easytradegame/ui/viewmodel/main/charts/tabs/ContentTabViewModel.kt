package com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs

import androidx.lifecycle.LiveData

import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor

import java.text.DecimalFormat

/**
 * Tab that shows one product's chart data. Every value is exposed as LiveData so the tab view
 * observes it instead of reading it once.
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
     * Only the emission matters; the Any payload carries no data.
     */
    abstract fun proposalsResetRequiredLiveData(): LiveData<Any>

    fun durationLiveData(): LiveData<Int> = if (this is TicketTabViewModel) durationLiveData else NullLiveData()
    fun expirationTimeLiveData(): LiveData<Long> = if (this is DealTabViewModel) expirationTimeLiveData else NullLiveData()
    fun dealSpotsLiveData(): LiveData<Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>> = if (this is DealTabViewModel) dealSpotsLiveData else NullLiveData()
    fun upButtonStateLiveData(): LiveData<ButtonState> = if (this is TicketTabViewModel) upButtonStateLiveData else NullLiveData()
    fun downButtonStateLiveData(): LiveData<ButtonState> = if (this is TicketTabViewModel) downButtonStateLiveData else NullLiveData()
    fun closeButtonStateLiveData(): LiveData<ButtonState> = if (this is DealTabViewModel) closeButtonStateLiveData else NullLiveData()
    fun isProductButtonEnabled() = this is TicketTabViewModel
    fun isRiskButtonEnabled() = this is TicketTabViewModel
}
