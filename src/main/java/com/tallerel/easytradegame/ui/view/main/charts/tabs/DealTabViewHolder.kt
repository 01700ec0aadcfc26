/*
 * Binds a deal tab view to its DealTabViewModel. bind stores the tab, sets the selected flag,
 * observes the tab's header state with the given lifecycle owner, and sends clicks to
 * ChartsViewModel.tabClicked. release removes that observer and drops the tab, so the holder can
 * be bound again.
 */
package com.tallerel.easytradegame.ui.view.main.charts.tabs

import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.tallerel.easytradegame.ui.interfaces.main.charts.TabHeaderState
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel

class DealTabViewHolder(
    root: View,
    private val lifecycleOwner: LifecycleOwner,
    private val model: ChartsViewModel
) : TabViewHolder(root) {

    private var tab: DealTabViewModel? = null

    /**
     * A single observer instance is kept so that release removes exactly the observer that bind
     * registered.
     */
    private val tabHeaderStateObserver : Observer<TabHeaderState> = DealTabHeaderStateObserver(root)

    fun bind(tab: DealTabViewModel, needToSelect: Boolean): DealTabViewHolder {
        this.tab = tab
        root.isSelected = needToSelect
        tab.getTabHeaderStateLiveData().observe(
                lifecycleOwner,
                tabHeaderStateObserver
        )
        root.setOnClickListener {
            model.tabClicked(tab)
        }
        return this
    }

    /**
     * If bind was never called, tab is null and only the base release runs.
     */
    override fun release() {
        tab?.let {
            it.getTabHeaderStateLiveData().removeObserver(tabHeaderStateObserver)
            tab = null
        }
        super.release()
    }
}
