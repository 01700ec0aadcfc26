/*
 * Tells DiffUtil how two item lists differ, treating a null list as empty. Rows count as the same
 * item when both are categories with equal localization keys, or both are products with equal
 * product id and category. Their contents are then compared with equals.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import androidx.recyclerview.widget.DiffUtil
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.CategoryViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductChooserItemViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductViewModel

class ProductChooserDiffUtilCallback(
    private val newList: List<ProductChooserItemViewModel>?,
    private val oldList: List<ProductChooserItemViewModel>?
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList?.size ?: 0

    override fun getNewListSize() = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList!![oldItemPosition]
        val newItem = newList!![newItemPosition]

        return when {
            oldItem is CategoryViewModel && newItem is CategoryViewModel -> oldItem.localizationKey == newItem.localizationKey
            oldItem is ProductViewModel && newItem is ProductViewModel -> {
                oldItem.product.etgProductId == newItem.product.etgProductId
                        && oldItem.category == newItem.category
            }
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // DiffUtil calls this only for pairs areItemsTheSame accepted, so both lists are non-null
        // here; a false result makes the row rebind.
        return oldList!![oldItemPosition] == newList!![newItemPosition]
    }
}
