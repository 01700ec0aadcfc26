/*
 * Base for tab holders. It wraps a root view and offers a release hook that does nothing by
 * default.
 */
package com.tallerel.easytradegame.ui.view.main.charts.tabs

import android.view.View

abstract class TabViewHolder(
    protected val root: View
) {
    open fun release() {
        // do nothing
    }
}
