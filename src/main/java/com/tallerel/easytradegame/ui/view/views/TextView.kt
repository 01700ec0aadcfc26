package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.util.AttributeSet
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Text comes from a localization key compiled to a Mustache template, not from setText callers.
 */
class TextView: android.widget.TextView, KoinComponent {

    private val localizationRepository by inject<LocalizationRepository>()
    private val mustacheCompiler by inject<Mustache.Compiler>()

    private var template: Template? = null

    constructor(context: Context): super(context) { init(null) }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) { init(attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) { init(attrs) }

    fun showText(values: Map<String, String>? = null) {
        // A null map or no template clears the text.
        var text = if (values != null) template?.execute(values) else null
        setText( text?.let { deleteHighlightInfo(it) } )
    }

    fun setLocalizationKey(key: String?) {
        // An unknown or null key leaves no template, so the text is cleared.
        val localizationText = key?.let { localizationRepository.localization[key] }
        template = localizationText?.let { mustacheCompiler.compile(it) }

        showText( hashMapOf() ) //TODO: consider a different solution
    }

    private fun init(attrs: AttributeSet?) {
        if (attrs != null) {
            // Index 0 is the single attribute read, the localization key. The array is recycled
            // after use.
            val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.TextView, 0, 0)
            val titleLocalizationKey = attributes.getString(R.styleable.TextView_localizationKey)

            setLocalizationKey(titleLocalizationKey)

            attributes.recycle()
        }

        showText( hashMapOf() ) //TODO: consider a different solution
    }

    /*
        "<0>XXXX</0>" in a text (where XXXX just a random string) is interpreted as notification to highlight the part of
        the text ("XXXX") (by e.g. making it bold or colored). The task of this function is to discard that "<0></0>" notation
        and leave the text without that information.
     */
    private fun deleteHighlightInfo(text: String): String {
        var localizedText = text
        var paramIndex = 0

        // Tags must be numbered contiguously from 0: "<0>Buy</0> now <1>x</1>" gives "Buy now x",
        // but in "<0>a</0><2>b</2>" the <2> tags stay.
        while (localizedText.contains("<$paramIndex>")) {
            localizedText = localizedText.replace("<$paramIndex>", "")
            localizedText = localizedText.replace("</$paramIndex>", "")
            paramIndex++
        }

        return localizedText
    }

}
