/*
 * Shows one ticket tab's product name and risk, and forwards clicks on the tab to the charts view
 * model. bind attaches field-held observers to the tab's live data under the given lifecycle
 * owner, and release detaches them from the tab stored at bind time.
 */
package com.tallerel.easytradegame.ui.view.main.charts.tabs

import android.view.View
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel
import com.tallerel.easytradegame.ui.view.views.TextView as RiskTextView

class TicketTabViewHolder(
    root: View,
    private val lifecycleOwner: LifecycleOwner,
    private val model: ChartsViewModel
) : TabViewHolder(root) {

    /**
     * Held only so release can detach from the same live data that bind observed.
     */
    private var tab: TicketTabViewModel? = null

    private val productNameObserver = Observer<String?> { root.findViewById<TextView>(R.id.tvProductName).text = it }

    private val riskObserver = Observer<Double?> { risk ->
        root.findViewById<RiskTextView>(R.id.tvRisk).showText(risk?.let { mapOf("value" to root.context.getString(R.string.precision_risk, it)) })
    }

    /**
     * Call release before binding a different tab, since bind overwrites the stored tab and
     * release then detaches only from the newest one.
     */
    fun bind(tab: TicketTabViewModel, needToSelect: Boolean): TicketTabViewHolder {
        this.tab = tab
        root.isSelected = needToSelect
        tab.productNameLiveData().observe(lifecycleOwner, productNameObserver)
        tab.riskLiveData().observe(lifecycleOwner, riskObserver)
        root.setOnClickListener {
            model.tabClicked(tab)
        }
        return this
    }

    /**
     * Safe to call when never bound, because the stored tab is null and nothing is removed.
     */
    override fun release() {
        tab?.let {
            it.productNameLiveData().removeObserver(productNameObserver)
            it.riskLiveData().removeObserver(riskObserver)
            tab = null
        }
        super.release()
    }
}
