/*
 * Fills one product row of the product chooser list from a ProductViewModel. Each bind first hides
 * the lock icon and all three spot labels. It then shows either the lock, with a click that asks
 * the charts model for an unlock tip, or at most one spot label picked by rate direction, with a
 * click that reports the product to the chooser model. Rows are recycled, so this reset-then-show
 * order stops state from an earlier product staying on the row.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.charts.TipType
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel

import java.text.DecimalFormat

internal class ProductViewHolder(root: View,
                        private val model: ProductChooserViewModel,
                        private val chartsModel: ChartsViewModel) : ProductChooserItemViewHolder(root) {

    fun bind(product: ProductViewModel) {
        val tvName: TextView = itemView.findViewById(R.id.tvProductName)
        tvName.text = product.product.productName

        // The lock is hidden up front so that a reused row that last showed a locked product does
        // not keep the icon.
        val ivLock: ImageView = itemView.findViewById(R.id.ivLock)
        ivLock.visibility = View.GONE

        val tvNeutralSpot: TextView = itemView.findViewById(R.id.tvNeutralSpot)
        tvNeutralSpot.visibility = View.GONE

        val tvPositiveSpot: TextView = itemView.findViewById(R.id.tvPositiveSpot)
        tvPositiveSpot.visibility = View.GONE

        val tvNegativeSpot: TextView = itemView.findViewById(R.id.tvNegativeSpot)
        tvNegativeSpot.visibility = View.GONE

        if (product.isLocked) {
            ivLock.visibility = View.VISIBLE
            itemView.setOnClickListener { v ->
                chartsModel.displayTip(TipType.UNLOCK_SPECIFIC_INSTRUMENT)
            }
        } else {
            // A product with no spot keeps all three spot labels hidden.
            product.spot?.let { spot ->
                val tvSpot: TextView = when (spot.spotRateDirection) {
                    // The direction picks the label: 1 is positive, 0 is neutral and -1 is
                    // negative. Any other value throws, so only these three may reach this point.
                    1 -> tvPositiveSpot
                    0 -> tvNeutralSpot
                    -1 -> tvNegativeSpot
                    else -> throw RuntimeException("Unknown spot rate direction: ${spot.spotRateDirection}")
                }
                // Minimum and maximum fraction digits are both set to fractionalPoints, so a mid
                // rate of 1.2 with 4 points shows as 1.2000, and digits beyond that count are
                // rounded off.
                val decimalFormat = DecimalFormat().apply {
                    maximumFractionDigits = product.product.fractionalPoints
                    minimumFractionDigits = product.product.fractionalPoints
                }
                tvSpot.setText(decimalFormat.format(spot.spotRateMid))
                tvSpot.visibility = View.VISIBLE
            }

            itemView.setOnClickListener { _ ->
                model.productClicked(product.product)
            }
        }
    }
}
