/*
 * A product entry of the chooser list: the product, an optional current spot, a lock flag and the
 * category string it is grouped under.
 */
package com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser

import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.Product

data class ProductViewModel(
    val product:Product,
    val spot : CurrentSpot?,
    val isLocked:Boolean,
    val category:String
) : ProductChooserItemViewModel()
