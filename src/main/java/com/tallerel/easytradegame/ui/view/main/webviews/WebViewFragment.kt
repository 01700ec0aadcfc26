package com.tallerel.easytradegame.ui.view.main.webviews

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

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.tallerel.easytradegame.R

/**
 * Shows a single page in a WebView. Links that lead anywhere else are sent to an outside app.
 * Build it only through newFragment, so that the url argument is present.
 */
class WebViewFragment : Fragment() {

    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This throws if the fragment was created without newFragment, because both the arguments
        // and their "url" entry are asserted non-null.
        url = arguments!!.getString(KEY_URL)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Start a progress bar
        requireView().findViewById<ProgressBar>(R.id.progressBar)
            .visibility = View.VISIBLE

        // Setup the web browser
        requireView().findViewById<WebView>(R.id.wvRoot)
            .setBackgroundColor(ContextCompat.getColor(requireView().findViewById<WebView>(R.id.wvRoot)
                .context, R.color.blackLight))
        requireView().findViewById<WebView>(R.id.wvRoot)
            .webViewClient = CustomWebViewClient()
        requireView().findViewById<WebView>(R.id.wvRoot)
            .settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.wvRoot)
            .loadUrl(url)
    }

    /**
     * This is an inner class so it can read the fragment's url and views and call its
     * startActivity.
     */
    inner class CustomWebViewClient: WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Show the progress bar until the page is rendered (the page may still load after the
            // view is gone)
            this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
                ?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val progressBar = this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progressBar)
            // Remove the progress bar after the page is rendered
            if (progressBar != null && progressBar.visibility == View.VISIBLE) {
                progressBar.visibility = View.INVISIBLE
            }
            super.onPageFinished(view, url)
        }

        /**
         * This overload is used from API 24 on. The String overload below handles older versions.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // In case the user clicks a link to another: open a system web browser.
            // Otherwise let the webView handle the request.
            return if (request.url.toString() != url) {
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                // Returning true keeps the WebView from loading the link itself.
                true
            } else {
                false
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // In case the user clicks a link to another: open a system web browser.
            // Otherwise let the webView handle the request.
            return if (url != this@WebViewFragment.url) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                true
            } else {
                false
            }
        }
    }

    companion object {

        private const val KEY_URL = "url"

        /**
         * This is the only place KEY_URL is set, and onCreate requires it.
         */
        fun newFragment(url: String): WebViewFragment {
            val fragment = WebViewFragment()

            val args = Bundle()
            args.putString(KEY_URL, url)

            fragment.arguments = args
            return fragment
        }
    }
}
