/*
 * Lists risk choices in a RecyclerView and routes row clicks. The owner passes a new list through
 * showRisks, which replaces the whole data set and redraws every row. Each row shows its risk
 * through a formatted string. A locked row asks the charts model for an unlock tip, and any other
 * row reports its risk value to the chooser model.
 */
package com.tallerel.easytradegame.ui.view.main.popups.riskchooser

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.RiskViewModel
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel

import com.tallerel.easytradegame.ui.interfaces.main.charts.TipType

class RiskChooserAdapter(private val model: RiskChooserViewModel,
                         private val chartsModel: ChartsViewModel) : RecyclerView.Adapter<RiskChooserAdapter.RiskChooserItemViewHolder>() {

    /**
     * This is null until showRisks is first called, and a null list counts as zero rows.
     */
    private var risks: List<RiskViewModel>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RiskChooserItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_risk_chooser, parent, false)
        return RiskChooserItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return risks?.size ?: 0
    }

    override fun onBindViewHolder(holder: RiskChooserItemViewHolder, position: Int) {
        // The non-null assertion holds because getItemCount reports zero while risks is null, so
        // no position is bound then.
        holder.bind(risks!![position])
    }

    fun showRisks(risks: List<RiskViewModel>?) {
        this.risks = risks
        // The list is swapped as a whole with no diff, so a full data-set change is signalled.
        notifyDataSetChanged()
    }

    inner class RiskChooserItemViewHolder(root: View) : RecyclerView.ViewHolder(root) {

        fun bind(risk: RiskViewModel) {
            val tvRisk: TextView = itemView.findViewById(R.id.tvRisk)
            // The risk number is formatted through precision_risk and handed to the custom
            // TextView under the "value" key.
            tvRisk.showText(mapOf(
                    "value" to itemView.context.getString(R.string.precision_risk, risk.risk)
            ))
            // Both branches set the lock visibility and the click listener, so a reused row never
            // keeps the previous risk's state.
            if (risk.isLocked) {
                val ivLock: ImageView = itemView.findViewById(R.id.ivLock)
                ivLock.visibility = View.VISIBLE
                itemView.setOnClickListener { v ->
                    chartsModel.displayTip(TipType.UNLOCK_SPECIFIC_RISK)
                }
            } else {
                val ivLock: ImageView = itemView.findViewById(R.id.ivLock)
                ivLock.visibility = View.GONE
                itemView.setOnClickListener { v ->
                    model.riskClicked(risk.risk)
                }
            }
        }
    }
}
