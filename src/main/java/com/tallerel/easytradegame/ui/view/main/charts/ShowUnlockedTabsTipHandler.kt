/*
 * Wraps the fragment's showUnlockedTabsTip as a function, passing the possibly null event through
 * unchanged.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event

private class ShowUnlockedTabsTipHandler(
    private val fragment: ChartsFragment
) : (Event<Boolean>?) -> Unit {
    override fun invoke(p1: Event<Boolean>?) {
        fragment.showUnlockedTabsTip(p1)
    }
}
