/*
 * Runs the language chooser popup, whose result is a String. Its view model is linked in onCreate
 * to the MainViewModel shared with the activity, and the adapter forwards row taps to that view
 * model. Each new view gets a fresh layout manager, is attached to the kept adapter, and is filled
 * with a list the view model builds.
 */
package com.tallerel.easytradegame.ui.view.main.popups.languagechooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.viewmodel.main.MainViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.LanguageChooserViewModel
import kotlinx.android.synthetic.main.fragment_language_chooser.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LanguageChooserFragment : PopupFragment<String>() {
    override val model: LanguageChooserViewModel by viewModel()
    /**
     * Scoped to the activity, so this popup and the activity share one MainViewModel; resolving it
     * without an activity throws.
     */
    private val mainViewModel: MainViewModel by sharedViewModel(from = {
        activity ?: throw IllegalStateException("Parent activity should not be null")
    })
    private lateinit var adapter: LanguageChooserAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * The adapter is made once per fragment instance, so it outlives a recreated view and is
     * reattached in onViewCreated. A layout manager serves one list, so each view gets its own.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = LanguageChooserAdapter(model)
        // Set before any view exists, so mainViewModel is in place before a row tap can reach the
        // view model.
        model.mainViewModel = mainViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_language_chooser, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(context)
        rvList.layoutManager = layoutManager
        rvList.adapter = adapter
        (rvList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The list is built again on each view creation rather than kept across views.
        adapter.showLanguages(model.generateLanguageList())
    }

    companion object {
        fun newFragment() = LanguageChooserFragment()
    }
}
