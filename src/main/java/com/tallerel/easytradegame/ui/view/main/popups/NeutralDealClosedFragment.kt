/*
 * Shows the popup for a closed deal that offers a collect action. newFragment stores an OptionDeal
 * in the arguments, and the Koin view model is created lazily from it. onViewCreated wires the
 * collect row to model.collectClicked and writes the risk and payout into three labels.
 */
package com.tallerel.easytradegame.ui.view.main.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.main.popups.NeutralDealClosedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class NeutralDealClosedFragment : PopupFragment<Any>() {

	companion object {
		private const val KEY_CLOSED_DEAL = "closed_deal"

		/**
		 * Use this method rather than the constructor, since the model delegate needs the deal
		 * under KEY_CLOSED_DEAL.
		 */
		fun newFragment(closedDeal: OptionDeal): NeutralDealClosedFragment {
			return NeutralDealClosedFragment().apply {
				arguments = Bundle().apply {
					putParcelable(KEY_CLOSED_DEAL, closedDeal)
				}
			}
		}
	}


	/**
	 * Built on first use in onViewCreated from the deal saved by newFragment. Without those
	 * arguments the !! throws, and a value of another type fails the cast.
	 */
	override val model: NeutralDealClosedViewModel by viewModel {
		parametersOf(arguments!!.get(KEY_CLOSED_DEAL) as OptionDeal)
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_neutral_deal_closed, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Buttons.
		requireView().findViewById<LinearLayout>(R.id.llCollect).setOnClickListener {
			// The click is set on the whole LinearLayout row, not on its label.
			model.collectClicked()
		}

		// TextViews.
		requireView().findViewById<TextView>(R.id.tvRisk).showText(mapOf("value" to getString(R.string.precision_risk, model.risk)))
		requireView().findViewById<TextView>(R.id.tvPayout).showText(mapOf("value" to getString(R.string.precision_payout, model.payout)))
		// tvCollect gets the same payout string as tvPayout, so both labels always show the same
		// value.
		requireView().findViewById<TextView>(R.id.tvCollect).showText(mapOf("value" to getString(R.string.precision_payout, model.payout)))
	}
}
