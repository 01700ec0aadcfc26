/*
 * Handles a click on a Spotlight tip. It reports trustedBrokersClicked to the fragment's main
 * model, then closes the popup.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.util.Log
import android.view.View

import com.takusemba.spotlight.Spotlight

internal class ShowLeaderBoardRankUpgradeTipClickListener(
    private val popup: Spotlight,
    private val fragment: ChartsFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The order matters: a failure in the model call skips closing. Exceptions are logged with
        // the fragment's class name and not propagated.
        try {
            fragment.mainModel.trustedBrokersClicked()
            popup.closeSpotlight()
        } catch (e: Exception) {
            Log.e(fragment.javaClass.simpleName, "General exception caught in Top Brokers on click listener: " + e)
        }

    }
}
