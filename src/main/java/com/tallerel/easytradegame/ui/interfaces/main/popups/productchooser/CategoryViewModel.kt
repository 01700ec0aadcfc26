/*
 * A category entry of the product chooser list that holds only its localization key.
 */
package com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser

data class CategoryViewModel(
    val localizationKey:String
) : ProductChooserItemViewModel()
