/*
 * Shows the privacy policy page in a WebView inside a popup and tells the hosting sign-in activity
 * when the popup closes. The URL comes from the localization repository when the fragment is
 * constructed. onViewCreated connects the accept button to the view model and loads that URL
 * through an inner WebViewClient. The client keeps only the exact policy URL inside the WebView,
 * sends every other navigation to an external ACTION_VIEW intent, and shows a progress bar from
 * page start to page finish.
 */
package com.tallerel.easytradegame.ui.view.signin.popups

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.signin.SignInActivity
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.popups.PrivacyPolicyViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModelByClass

class PrivacyPolicyFragment : PopupFragment<Any>() {

    companion object {
        fun newFragment(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }

    override val model by viewModelByClass(PrivacyPolicyViewModel::class)
    private val localizationRepository by inject<LocalizationRepository>()
    /**
     * Read once during construction, so the injected repository is resolved at that point and
     * later changes to its URL do not reach this instance.
     */
    private val policyUrl: String = localizationRepository.privacyPolicyUrl()

    /**
     * Assumes the host is a SignInActivity; the activity is notified before the base class handles
     * the close.
     */
    override fun onClose(result: Any?) {
        (activity as SignInActivity).onPolicyClosed()
        super.onClose(result)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvAccept).setOnClickListener {
            model.acceptClicked()
        }
        // The client is installed before loadUrl so that the first load's navigations already go
        // through the URL check.
        with(requireView().findViewById<WebView>(R.id.wvPolicy)) {
            webViewClient = CustomWebViewClient()
            settings.javaScriptEnabled = true
            loadUrl(policyUrl)
        }
    }

    inner class CustomWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // The page may still load after the popup's view is gone
            this@PrivacyPolicyFragment.view?.findViewById<ProgressBar>(R.id.wvProgressBar)?.visibility =
                View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.toString() != policyUrl) {
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
            return false
        }

        /**
         * Older API levels call only this string overload, which follows the same rule as the
         * request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != policyUrl) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Hides the bar with INVISIBLE, so it keeps its space in the layout.
            val progressBar = this@PrivacyPolicyFragment.view?.findViewById<ProgressBar>(R.id.wvProgressBar)
            if (progressBar?.visibility == View.VISIBLE) {
                progressBar.visibility = View.INVISIBLE
            }
            super.onPageFinished(view, url)
        }
    }
}
