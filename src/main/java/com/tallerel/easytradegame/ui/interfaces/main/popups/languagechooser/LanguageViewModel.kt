/*
 * Holds one language option: its culture string, display name and integer icon.
 */
package com.tallerel.easytradegame.ui.interfaces.main.popups.languagechooser

data class LanguageViewModel(
    val culture:String,
    val languageName:String,
    val icon:Int
)
