/*
 * Binds a placeholder tab view. It shows a lock icon for a locked tab and a plus icon otherwise,
 * and passes clicks to ChartsViewModel.tabClicked.
 */
package com.tallerel.easytradegame.ui.view.main.charts.tabs

import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.EmptyTabViewModel

class EmptyTabViewHolder(
    root: View,
    private val model: ChartsViewModel
) : TabViewHolder(root) {

    /**
     * root is cast to ImageView, so binding a holder built on any other view type throws
     * ClassCastException.
     */
    fun bind(tab: EmptyTabViewModel) : EmptyTabViewHolder {
        (root as ImageView).setImageDrawable(ContextCompat.getDrawable(
                root.context,
                if (tab.isLocked) R.drawable.ic_lock_alt else R.drawable.ic_plus
        ))
        root.setOnClickListener {
            model.tabClicked(tab)
        }
        return this
    }
}
