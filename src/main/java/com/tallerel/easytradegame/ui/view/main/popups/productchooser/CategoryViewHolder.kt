/*
 * Shows one category header row in the product chooser list by handing the category's localization
 * key to the row's custom TextView.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import android.view.View
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.CategoryViewModel
import com.tallerel.easytradegame.ui.view.views.TextView

/**
 * UI class for Category group of items in RecyclerView
 */
internal class CategoryViewHolder(
    root: View
) : ProductChooserItemViewHolder(root) {

    fun bind(
        category: CategoryViewModel
    ) {
        // The view is looked up again on every bind rather than cached in a field.
        itemView.findViewById<TextView>(R.id.tvCategoryName).apply {
            setLocalizationKey(category.localizationKey)
        }
    }
}
