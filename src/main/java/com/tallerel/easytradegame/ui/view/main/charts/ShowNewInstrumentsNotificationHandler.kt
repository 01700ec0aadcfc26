/*
 * Wraps the fragment's showNewInstrumentsNotification as a function, handing on the possibly null
 * event of names unchanged.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event

private class ShowNewInstrumentsNotificationHandler(
    private val fragment: ChartsFragment
) : (Event<List<String>>?) -> Unit {
    override fun invoke(p1: Event<List<String>>?) {
        fragment.showNewInstrumentsNotification(p1)
    }
}
