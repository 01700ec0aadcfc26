/*
 * Adapts a Kotlin lambda into a LiveData Observer, passing every emitted value, including null,
 * straight to it.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import androidx.lifecycle.Observer

internal class ChartsFragmentObserver(private val function: ((t: Any?) -> Unit)) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        function.invoke(t)
    }
}
