/*
 * Wraps the fragment's showNewRisksNotification as a function, passing the possibly null Double
 * event through unchanged.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event

private class ShowNewRisksNotificationHandler(
    private val fragment: ChartsFragment
) : (Event<Double>?) -> Unit {
    override fun invoke(p1: Event<Double>?) {
        fragment.showNewRisksNotification(p1)
    }
}
