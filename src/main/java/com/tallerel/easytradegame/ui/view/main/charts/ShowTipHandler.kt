/*
 * Wraps the fragment's showTip as a function, passing the possibly null TipType event through
 * unchanged; the fragment decides which tip appears.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.interfaces.main.charts.TipType

private class ShowTipHandler(
    private val fragment: ChartsFragment
) : (Event<TipType>?) -> Unit {
    override fun invoke(p1: Event<TipType>?) {
        fragment.showTip(p1)
    }
}
