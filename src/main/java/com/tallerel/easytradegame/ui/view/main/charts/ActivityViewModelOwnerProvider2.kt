/*
 * Lazily returns the fragment's host activity as a ViewModelStoreOwner, so view models are shared
 * at activity level.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

private class ActivityViewModelOwnerProvider2(
    private val fragment: Fragment
) : Function0<ViewModelStoreOwner> {
    /**
     * A null activity throws rather than returning.
     */
    override fun invoke(): ViewModelStoreOwner = fragment.activity
            ?: throw IllegalStateException("Parent activity should not be null")
}
