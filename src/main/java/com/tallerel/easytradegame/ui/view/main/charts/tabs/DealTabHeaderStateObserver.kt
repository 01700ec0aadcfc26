/*
 * Renders a deal tab header from TabHeaderState: the product name, an up or down arrow for CALL or
 * PUT, and a payout label shown in a positive or a neutral style. A null state hides both arrows
 * and both payout labels. Views are looked up from root on every change, so the observer holds no
 * view references of its own.
 */
package com.tallerel.easytradegame.ui.view.main.charts.tabs

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.data.models.DealType
import com.tallerel.easytradegame.ui.interfaces.main.charts.TabHeaderState
import com.tallerel.easytradegame.ui.view.views.TextView as ProfitTextView

import kotlin.collections.mapOf

internal class DealTabHeaderStateObserver(private val root: View) : Observer<TabHeaderState> {

    override fun onChanged(state: TabHeaderState?) {
        // This runs before the null check, so a null state clears the product name to empty text.
        root.findViewById<TextView>(R.id.tvProductName).text = state?.productName
        state?.let {
            // Any other deal type leaves both arrows as the previous state set them.
            when (it.dealType) {
                DealType.CALL -> {
                    root.findViewById<ImageView>(R.id.ivArrowUp).visibility = View.VISIBLE
                    root.findViewById<ImageView>(R.id.ivArrowDown).visibility = View.GONE
                }
                DealType.PUT -> {
                    root.findViewById<ImageView>(R.id.ivArrowDown).visibility = View.VISIBLE
                    root.findViewById<ImageView>(R.id.ivArrowUp).visibility = View.GONE
                }
                else -> {
                    // Do nothing
                }
            }

            // Only a strictly positive payout uses the positive label. For example, a payout of 0
            // or -3 goes to the neutral label. In both branches the value is formatted by
            // R.string.precision_payout and passed to showText under the key "value".
            if (it.payout > 0) {
                root.findViewById<ProfitTextView>(R.id.tvPositiveDealProfit).showText(
                        mapOf("value" to root.context.getString(R.string.precision_payout, it.payout))
                )
                root.findViewById<ProfitTextView>(R.id.tvPositiveDealProfit).visibility = View.VISIBLE
                root.findViewById<ProfitTextView>(R.id.tvNeutralDealProfit).visibility = View.GONE
            } else {
                root.findViewById<ProfitTextView>(R.id.tvNeutralDealProfit).showText(
                        mapOf("value" to root.context.getString(R.string.precision_payout, it.payout))
                )
                root.findViewById<ProfitTextView>(R.id.tvNeutralDealProfit).visibility = View.VISIBLE
                root.findViewById<ProfitTextView>(R.id.tvPositiveDealProfit).visibility = View.GONE
            }
        } ?: run {
            // With no state, every indicator is hidden so that nothing from an earlier state stays
            // on screen.
            root.findViewById<ImageView>(R.id.ivArrowUp).visibility = View.GONE
            root.findViewById<ImageView>(R.id.ivArrowDown).visibility = View.GONE
            root.findViewById<ProfitTextView>(R.id.tvPositiveDealProfit).visibility = View.GONE
            root.findViewById<ProfitTextView>(R.id.tvNeutralDealProfit).visibility = View.GONE
        }
    }
}
