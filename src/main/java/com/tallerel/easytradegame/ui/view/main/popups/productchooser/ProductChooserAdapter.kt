/*
 * Feeds the product chooser list, which mixes product rows and category header rows. showProducts
 * diffs the held list against the new one, swaps it in and dispatches the changes. getItemViewType
 * maps each item's type to a layout, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder binds the item with the same type test. Product holders also get both view
 * models.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.CategoryViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductChooserItemViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel

internal class ProductChooserAdapter(
    private val model: ProductChooserViewModel,
    private val chartsModel: ChartsViewModel
) : RecyclerView.Adapter<ProductChooserItemViewHolder>() {

    companion object {
        private const val TYPE_PRODUCT = 0
        private const val TYPE_CATEGORY = 1
    }

    /**
     * Null until the first showProducts call; getItemCount then reports 0, so the methods using !!
     * are not reached for an empty list.
     */
    private var products: List<ProductChooserItemViewModel>? = null

    /**
     * The when needs no else because these two types cover every list item.
     */
    override fun getItemViewType(position: Int) = when (products!![position]) {
        is ProductViewModel -> TYPE_PRODUCT
        is CategoryViewModel -> TYPE_CATEGORY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductChooserItemViewHolder {
        return when (viewType) {
            TYPE_PRODUCT -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.item_product_chooser_product,
                        parent,
                        false
                    )
                ProductViewHolder(view, model, chartsModel)
            }

            TYPE_CATEGORY -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.item_product_chooser_category,
                        parent,
                        false
                    )
                CategoryViewHolder(view)
            }

            else -> throw RuntimeException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: ProductChooserItemViewHolder, position: Int) {
        // Branches on the item, not the holder, so the casts below hold only while getItemViewType
        // and onCreateViewHolder pair types the same way.
        when (products!![position]) {
            is ProductViewModel -> {
                with(holder as ProductViewHolder) {
                    bind(products!![position] as ProductViewModel)
                }
            }


            is CategoryViewModel -> {
                with(holder as CategoryViewHolder) {
                    bind(products!![position] as CategoryViewModel)
                }
            }

        }
    }

    override fun getItemCount(): Int = products?.size ?: 0

    fun showProducts(products: List<ProductChooserItemViewModel>?) {
        // The diff is taken before this.products changes, since the callback reads the old list;
        // for example, old null and three new items give sizes 0 and 3, and three insertions.
        val diffResult = DiffUtil.calculateDiff(
            ProductChooserDiffUtilCallback(
                oldList = this.products,
                newList = products
            )
        )
        this.products = products
        // Dispatched after the assignment so counts and binds triggered by the notifications come
        // from the new list.
        diffResult.dispatchUpdatesTo(this)
    }
}
