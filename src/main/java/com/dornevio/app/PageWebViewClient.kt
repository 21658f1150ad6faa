/*
 * Turns WebView navigation callbacks into Compose state and decides where each link goes. Page
 * start and finish set the loading, refreshing and error flags, and keep canGoBackState in step
 * through syncCanGoBack. shouldOverrideUrlLoading keeps allowed web hosts inside the WebView.
 * Other web links, blob: links and other schemes go out through the supplied callbacks or an
 * Intent.
 */
package com.dornevio.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Follows page loads into the screen's state and routes the links the page opens. */
internal class PageWebViewClient(
    private val canGoBackState: MutableState<Boolean>,
    private val enableFileDownload: Boolean,
    private val requestBlobDownload: (WebView, String, String, String) -> Unit,
    private val context: Context,
    private val openExternalLink: (String) -> Unit,
    private val allowedDomains: Set<String>,
    private val openExternalLinksInBrowser: Boolean,
    private val updateDownloadReferer: (String?) -> Unit,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val isLoadingState: MutableState<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoadingState.value = true
        syncCanGoBack(canGoBackState, view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Finishing a page ends both the Compose refresh flag and the layout's spinner, the same
        // as progress 100 does in FollowTitleChromeClient.
        isLoadingState.value = false
        isRefreshingState.value = false
        swipeRefreshLayout.isRefreshing = false
        syncCanGoBack(canGoBackState, view)
    }

    /**
     * Every visited-history update refreshes canGoBackState, not only page start and finish.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        syncCanGoBack(canGoBackState, view)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A failed image or script inside the page leaves the page shown.
        if (request?.isForMainFrame == true) {
            // Only a main-frame failure sets the message, taken from the WebView's error
            // description.
            loadErrorState.value = error?.description?.toString()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val url = uri.toString()
        // The scheme is lowercased, so HTTPS and https take the same branch; a null scheme falls
        // to the Intent branch.
        when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                // An allowed domain covers its subdomains too.
                val host = uri.host.orEmpty().lowercase()
                if (allowedDomains.any { host == it || host.endsWith(".$it") }) return false
                // With external links switched off, a foreign host is loaded in place rather than
                // sent out.
                if (!openExternalLinksInBrowser) return false
                openExternalLink(url)
            }
            "blob" -> {
                // The current page URL is passed to updateDownloadReferer before the blob is
                // handed on.
                updateDownloadReferer(view.url)
                if (enableFileDownload) requestBlobDownload(view, url, "", "") else openExternalLink(url)
            }
            else -> try {
                // mailto:, tel:, intent: and the like go to the app that handles them.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // No app handles the link; the page stays as it is.
            }
        }
        // Every branch that reaches here, including an Intent no app handled, tells WebView not to
        // load the URL itself.
        return true
    }
}
