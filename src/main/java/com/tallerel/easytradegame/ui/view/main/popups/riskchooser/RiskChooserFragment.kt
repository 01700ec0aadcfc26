/*
 * Shows the risk chooser popup for one product and hands the chosen risk back to the charts
 * screen. newFragment stores the product id in the arguments, and the view model factory reads it
 * when the model is first created. onCreate builds the adapter from that model and the
 * activity-scoped charts model, and onViewCreated attaches it to the list. The list follows
 * risksInfoLiveData while the view lives, and onClose forwards the Double result, which may be
 * null, to the target fragment.
 */
package com.tallerel.easytradegame.ui.view.main.popups.riskchooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.main.charts.ChartsFragment
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.RiskChooserViewModel

import kotlinx.android.synthetic.main.fragment_risk_chooser.view.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class RiskChooserFragment : PopupFragment<Double>() {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: RiskChooserAdapter
    /**
     * The product id comes from the arguments, so the fragment must be built through newFragment.
     * If the arguments are missing, the !! or the Int cast throws.
     */
    override val model by viewModel<RiskChooserViewModel> {
        parametersOf(arguments!!.get(KEY_PRODUCT_ID) as Int)
    }
    /**
     * This is scoped to the activity, so tips from locked rows go to the same ChartsViewModel
     * instance the activity's other fragments get. It throws if the fragment has no activity.
     */
    private val chartsModel by sharedViewModel<ChartsViewModel>(from = {
        activity
                ?: throw IllegalStateException("Parent activity should not be null")
    })

    companion object {
        private const val KEY_PRODUCT_ID: String = "product_id"

        fun newFragment(productId: Int) = RiskChooserFragment().apply {
            arguments = Bundle().apply {
                putInt(KEY_PRODUCT_ID, productId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutManager = LinearLayoutManager(context)
        // Reading model here creates the view model, so the arguments must already be set before
        // onCreate.
        adapter = RiskChooserAdapter(model, chartsModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_risk_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().rvList.layoutManager = layoutManager
        requireView().rvList.adapter = adapter
        (requireView().rvList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Observing with viewLifecycleOwner ends the updates when the view is destroyed, so the
        // adapter is not fed after that.
        model.risksInfoLiveData.observe(viewLifecycleOwner, Observer {
            adapter.showRisks(it)
        })
    }

    override fun onClose(result: Double?) {
        (targetFragment as ChartsFragment).onRiskSelected(result)
        // The target fragment, cast to ChartsFragment, gets the result before super.onClose runs.
        super.onClose(result)
    }
}
