/*
 * Serves the language chooser popup with a fixed list of two cultures, each with a display name
 * and flag drawable. A click asks the localization repository to switch to the chosen culture.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.interfaces.main.popups.languagechooser.LanguageViewModel
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel

class LanguageChooserViewModel(
    ctx: Application,
    private val localizationRepository: LocalizationRepository
) : PopupViewModel<String>(ctx) {

    /**
     * Set by the caller; while it is null, the culture still changes but no view reloads.
     */
    var mainViewModel: MainViewModel? = null

    fun languageClicked(culture: String) {
        // The reload runs in the callback, after the repository has applied the culture.
        localizationRepository.setLocalizationCulture(culture) {
            mainViewModel?.reloadView()
        }
    }

    fun generateLanguageList(): List<LanguageViewModel> {
        return listOf(
            LanguageViewModel("en_US", "English", R.drawable.ic_language_flag_en),
            LanguageViewModel("es_ES", "Español", R.drawable.ic_language_flag_es)
        )
    }

}
