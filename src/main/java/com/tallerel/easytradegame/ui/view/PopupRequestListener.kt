/*
 * Contract a host implements to show popup fragments and to remove them when they close.
 */
package com.tallerel.easytradegame.ui.view

interface PopupRequestListener {

    fun showPopup(popup: PopupFragment<*>)

    fun closePopup(popup: PopupFragment<*>)
}
