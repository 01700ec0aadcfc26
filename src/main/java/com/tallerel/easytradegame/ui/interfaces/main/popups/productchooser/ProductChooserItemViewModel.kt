/*
 * Sealed base type that lets category and product entries share one chooser list.
 */
package com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser

sealed class ProductChooserItemViewModel
