/*
 * Wraps the fragment's showLeaderBoardRankUpgradeTip as a function, passing the possibly null
 * boolean event through unchanged.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event

private class ShowLeaderBoardRankUpgradeTipHandler(
        private val fragment: ChartsFragment
): (Event<Boolean>?) -> Unit {
    override fun invoke(p1: Event<Boolean>?) {
        fragment.showLeaderBoardRankUpgradeTip(p1)
    }
}
