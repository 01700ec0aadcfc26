/*
 * Supplies the fragment's host activity as the owner for activity-scoped view models, on demand.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

private class ActivityViewModelOwnerProvider(
    private val fragment: Fragment
) : Function0<ViewModelStoreOwner> {
    /**
     * Throws IllegalStateException whenever the fragment has no activity.
     */
    override fun invoke(): ViewModelStoreOwner = fragment.activity
            ?: throw IllegalStateException("Parent activity should not be null")
}
