/*
 * Shows the popup for a closed deal that went negative. newFragment packs an OptionDeal into the
 * fragment arguments, and the Koin view model is built lazily from that deal. onViewCreated fills
 * the risk and payout labels from the model and sends OK clicks to model.okClicked.
 */
package com.tallerel.easytradegame.ui.view.main.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.main.popups.NegativeDealClosedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class NegativeDealClosedFragment : PopupFragment<Any>() {

	companion object {
		private const val KEY_CLOSED_DEAL = "closed_deal"

		/**
		 * Create the popup only through this method, because the model delegate reads the deal
		 * back from the arguments under KEY_CLOSED_DEAL.
		 */
		fun newFragment(closedDeal: OptionDeal): NegativeDealClosedFragment {
			return NegativeDealClosedFragment().apply {
				arguments = Bundle().apply {
					putParcelable(KEY_CLOSED_DEAL, closedDeal)
				}
			}
		}
	}


	/**
	 * Resolved on first access in onViewCreated. The arguments!! throws if the fragment was built
	 * without newFragment, and the cast throws if the stored value is not an OptionDeal.
	 */
	override val model: NegativeDealClosedViewModel by viewModel {
		parametersOf(arguments!!.get(KEY_CLOSED_DEAL) as OptionDeal)
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_negative_deal_closed, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Buttons.
		requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener { model.okClicked() }

		// TextViews.
		requireView().findViewById<TextView>(R.id.tvRisk).showText(mapOf("value" to getString(R.string.precision_risk, model.risk)))
		// Each label receives its formatted number under the single key "value".
		requireView().findViewById<TextView>(R.id.tvPayout).showText(mapOf("value" to getString(R.string.precision_payout, model.payout)))
	}
}
