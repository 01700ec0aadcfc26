/*
 * Wraps a no-argument Kotlin lambda as a Runnable that calls it on each run.
 */
package com.tallerel.easytradegame.ui.view.main.charts

internal class ChartsFragmentRunnable(private val function: (() -> Unit)) : Runnable {

    override fun run() {
        function.invoke()
    }
}
