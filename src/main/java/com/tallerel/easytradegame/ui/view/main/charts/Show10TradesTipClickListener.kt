/*
 * Handles a click on a Spotlight tip by calling the fragment's main model through
 * trustedBrokersClicked and then closing the spotlight.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.util.Log
import android.view.View

import com.takusemba.spotlight.Spotlight

internal class Show10TradesTipClickListener(
    private val popup: Spotlight,
    private val fragment: ChartsFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // An exception from either step is logged under the fragment's class name and not
        // rethrown, and the spotlight then stays open.
        try {
            fragment.mainModel.trustedBrokersClicked()
            popup.closeSpotlight()
        } catch (e: Exception) {
            Log.e(fragment.javaClass.simpleName, "General exception caught in Top Brokers on click listener: " + e)
        }

    }
}
