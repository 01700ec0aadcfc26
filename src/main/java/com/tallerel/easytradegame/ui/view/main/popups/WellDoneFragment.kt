/*
 * Shows a popup confirming an opened deal. newFragment stores the OptionDeal in the arguments. The
 * view model is built lazily with that deal as its Koin parameter, and its info LiveData fills the
 * description. Tapping OK is passed on to the view model, so the fragment must be created through
 * newFragment.
 */
package com.tallerel.easytradegame.ui.view.main.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WellDoneViewModel
import kotlinx.android.synthetic.main.fragment_well_done.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class WellDoneFragment : PopupFragment<Any>() {
    override val model: WellDoneViewModel by viewModel {
        // The arguments are read with a non-null assertion and cast, so a fragment built without
        // newFragment throws here on first access to model, which is in onViewCreated.
        parametersOf(arguments!!.get(KEY_OPENED_DEAL) as OptionDeal)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_well_done, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvOk.setOnClickListener { model.okClicked() }
        // Tying the observer to the view lifecycle drops it when the view is destroyed, so
        // showInfo never touches views that no longer exist.
        model.infoLiveData.observe(viewLifecycleOwner, Observer(::showInfo))
    }

    private fun showInfo(info: WellDoneViewModel.WellDoneInfo?) {
        // A null info is still passed on, as a null map, rather than skipped.
        tvDescription.showText(info?.let {
            mapOf(
                "currency" to it.productName,
                "direction" to it.direction,
                "time" to it.minutes
            )
        })
    }

    companion object {
        private const val KEY_OPENED_DEAL = "opened_deal"

        fun newFragment(openedDeal: OptionDeal) = WellDoneFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_OPENED_DEAL, openedDeal) }
        }
    }
}
