/*
 * Sealed common base type for the product chooser's row view holders.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal sealed class ProductChooserItemViewHolder(
    root: View
) : RecyclerView.ViewHolder(root)
