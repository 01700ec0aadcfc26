/*
 * Shows a popup asking whether to keep the open deal or close it, with a Boolean result. Both
 * buttons only report the click to the view model. onClose acts on the result: true asks the
 * target fragment to close the deal before the popup itself closes.
 */
package com.tallerel.easytradegame.ui.view.main.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.main.charts.ChartsFragment
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WhatRUDoingViewModel
import kotlinx.android.synthetic.main.fragment_what_r_u_doing.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class WhatRUDoingFragment : PopupFragment<Boolean>() {
    override val model: WhatRUDoingViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_what_r_u_doing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llKeepOpen.setOnClickListener { model.keepClicked() }
        llCloseDeal.setOnClickListener { model.closeDealClicked() }
    }

    /**
     * Only true triggers the close; false and null just dismiss. A true result needs
     * targetFragment to be a ChartsFragment, or the cast throws.
     */
    override fun onClose(result: Boolean?) {
        result?.let {
            if (it) {
                (targetFragment as ChartsFragment).onCloseClicked()
            }
        }
        super.onClose(result)
    }

    companion object {
        fun newFragment() = WhatRUDoingFragment()
    }
}
