/*
 * Offers the risk levels allowed for one product and returns the picked level when the popup
 * closes. Levels run from the product's minRiskAmountAbc up to its maxRiskAmountAbc in steps of
 * the configured riskMinDifference, and each level is flagged locked or unlocked from the user's
 * status. The list is rebuilt whenever the product or the lock status emits.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application

import androidx.lifecycle.LiveData

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.RiskViewModel
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

class RiskChooserViewModel(application: Application,
                           productId: Int,
                           productsRepository: ProductsRepository,
                           statusRepository: StatusRepository,
                           configRepository: ConfigRepository) : PopupViewModel<Double>(application) {
    private val data = NullableLiveData<List<RiskViewModel>>()
    val risksInfoLiveData: LiveData<List<RiskViewModel>> = data
    private val riskMinDifference = configRepository.config.riskMinDifference

    init {
        data.addSource(productsRepository.get(productId)) { product ->
            data.value = generateInfoList(product, statusRepository.locksLiveData.value)
        }
        data.addSource(statusRepository.locksLiveData) {
            data.value = generateInfoList(productsRepository.get(productId).value, it)
        }
    }

    fun riskClicked(risk: Double) {
        closePopupEventLiveData.setValue(Event(risk))
    }

    /**
     * Example: a minimum of 1.0, a maximum of 3.0 and a step of 1.0 give 1.0, 2.0 and 3.0, and
     * with lockedRiskLevel 2.0 only 3.0 is locked. A null product gives null, and the step must be
     * positive for the loop to end.
     */
    internal fun generateInfoList(product: Product?, locks: UserStatus.UnlockableFeatures?): ArrayList<RiskViewModel>? {
        return product?.run {
            return ArrayList<RiskViewModel>().apply {
                var risk = minRiskAmountAbc
                while (risk <= maxRiskAmountAbc) {
                    // Locked above the unlocked level, or when lock info is missing
                    val isLocked = locks?.lockedRiskLevel?.run { risk > this } ?: true
                    add(RiskViewModel(risk, isLocked))
                    risk += riskMinDifference
                }
            }
        }
    }
}
