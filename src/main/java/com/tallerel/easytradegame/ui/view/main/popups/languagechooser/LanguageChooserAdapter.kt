/*
 * Lists the available languages in a RecyclerView for the language chooser popup. The fragment
 * pushes the list in through showLanguages. Tapping a row reports that language's culture to the
 * shared view model and then closes the popup.
 */
package com.tallerel.easytradegame.ui.view.main.popups.languagechooser

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.popups.languagechooser.LanguageViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.LanguageChooserViewModel
import kotlinx.android.synthetic.main.item_language_chooser.view.*

class LanguageChooserAdapter(private val model: LanguageChooserViewModel) :
    RecyclerView.Adapter<LanguageChooserAdapter.LanguageChooserItemViewHolder>() {
    // Stays null until showLanguages is called, and getItemCount then reports 0.
    private var cultures: List<LanguageViewModel>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LanguageChooserItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_language_chooser, parent, false)
        )

    override fun getItemCount() = cultures?.size ?: 0

    override fun onBindViewHolder(holder: LanguageChooserItemViewHolder, position: Int) {
        // The non-null assertion holds because a null list gives a count of 0, so nothing gets
        // bound.
        holder.bind(cultures!![position])
    }

    fun showLanguages(cultures: List<LanguageViewModel>?) {
        this.cultures = cultures
        // The whole list is redrawn because no diff against the old list is made.
        notifyDataSetChanged()
    }

    inner class LanguageChooserItemViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * The click listener is set again on each bind, so a recycled row always reports its
         * current language.
         */
        fun bind(language: LanguageViewModel) {
            with(itemView) {
                tvLanguage.setText(language.languageName)
                ivLanguageFlag.setImageResource(language.icon)
                setOnClickListener {
                    // The choice is reported before the close, so the view model has it before the
                    // popup goes away.
                    model.languageClicked(language.culture)
                    model.closeClicked()
                }
            }
        }
    }
}
