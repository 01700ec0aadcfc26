/*
 * Wraps the fragment's show10UnlockedAchievementsTip as a function, passing the possibly null
 * event through unchanged.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.core.livedata.Event

private class Show10UnlockedAchievementsTipHandler(
    private val fragment: ChartsFragment
) : (Event<Boolean>?) -> Unit {
    override fun invoke(p1: Event<Boolean>?) {
        fragment.show10UnlockedAchievementsTip(p1)
    }
}
