/*
 * Lets a screen ask its host to turn a loading state on or off.
 */
package com.tallerel.easytradegame.ui.view.main

interface LoadingChangeRequestListener {

    fun requestLoadingState(needToEnableLoading: Boolean)
}
