/*
 * Shows a slide's web page in a WebView, relying on the StaticContentFragment base for the loading
 * overlay, the content URL, the error message and the network state. loadContent installs a
 * WebViewClient that swallows key events and blocks link navigation, then starts the load. A
 * finished page and each error callback end the loading state through loadingResourceCompleted.
 * Errors also go through displayError, which shows an error image and message that differ when the
 * device is offline.
 */
package com.garnelia.player.screens.slider

import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.garnelia.player.R
import com.garnelia.player.screens.custom_views.LoadingView
import com.garnelia.player.screens.custom_views.OverlayLoading
import com.garnelia.player.utils.extensions.show

class WebPageFragment: StaticContentFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this mode the WebView serves cached resources even when they are stale and goes to
        // the network only for what is not cached.
        view.findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

  /**
   * The layout must provide the webView, loadingOverlay and errorImage ids looked up in this
   * class.
   */
  override fun layoutResId(): Int {
      return R.layout.fragment_web_page
  }

    // The WebView may still report after the slide's view is gone; there is nothing to update then.
    override fun loading(): LoadingView? {
        return view?.findViewById<OverlayLoading>(R.id.loadingOverlay)
    }

    override fun loadContent(url: String) {

        // requireView throws if no view exists, so loadContent may only run between view creation
        // and destruction.
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.webViewClient = object: WebViewClient() {
            // Returning true claims every key event, so the page never receives key input.
            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                return true
            }

            // Navigation away from the loaded page is blocked
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A page that reported an error first keeps that error's message.
                if (!contentWasLoaded) setContentErrorMsg("Success")
                // Every callback in this client calls this, so a load that fails may end the
                // loading state more than once.
                loadingResourceCompleted()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // The request-based callback also fires for failing subresources, so a broken
                // image can put the slide into the error state.
                super.onReceivedError(view, request, error)
                loadingResourceCompleted()
                // A missing description becomes an empty message.
                displayError(error?.description?.toString() ?: "")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Called for any resource answered with an HTTP error status, not only the main
                // page.
                super.onReceivedHttpError(view, request, errorResponse)
                loadingResourceCompleted()
                displayError(errorResponse?.reasonPhrase ?: "")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The base implementation cancels the request, so the page does not load past a
                // certificate error.
                super.onReceivedSslError(view, handler, error)
                loadingResourceCompleted()
                displayError(error?.toString() ?: "")
            }
        }
        // The load uses the base class's contentUrl.
        webView.loadUrl(contentUrl)
    }

    private fun displayError(msg: String) {
        // Returns quietly when the view is already gone.
        var errImg = view?.findViewById<ImageView>(R.id.errorImage) ?: return
        errImg.show()

        // For example, "Not Found" while offline becomes "Offline mode: Not Found" with the
        // offline placeholder image.
        if(networkState.isOffline()) {
            setContentErrorMsg("Offline mode: $msg")
            errImg.setImageResource(R.drawable.ic_offline_placeholder)
            return
        }

        setContentErrorMsg(msg)
        errImg.setImageResource(R.drawable.ic_error_placeholder)
    }
}
