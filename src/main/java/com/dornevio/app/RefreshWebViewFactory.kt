/*
 * Builds a pull-to-refresh container that holds a newly configured WebView, and acts as a factory
 * taking a Context. The new WebView is stored in webViewState first, and the factory wires it to
 * shared state holders. A swipe clears the load error, sets the refreshing flag and reloads the
 * page. The chrome client and the page client get the same layout and flags. Downloads go to
 * requestBlobDownload for blob URLs and to downloadListener for other URLs, or to openExternalLink
 * when downloads are off. The factory then loads startUrl and returns the layout.
 */
package com.dornevio.app

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshWebViewFactory(
    private val enablePullToRefresh: Boolean,
    private val brandColor: Color?,
    private val webViewState: MutableState<WebView?>,
    private val isDarkTheme: Boolean,
    private val isRefreshingState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
    private val enableFileUpload: Boolean,
    private val enableFileDownload: Boolean,
    private val downloadJavascriptBridge: Any,
    private val startUrl: String,
    private val followPageTitle: Boolean,
    private val appTitle: String,
    private val pageTitleState: MutableState<String>,
    private val progressState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val onRequestFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean,
    private val canGoBackState: MutableState<Boolean>,
    private val requestBlobDownload: (WebView, String, String, String) -> Unit,
    private val openExternalLink: (String) -> Unit,
    private val allowedDomains: Set<String>,
    private val openExternalLinksInBrowser: Boolean,
    private val updateDownloadReferer: (String?) -> Unit,
    private val downloadListener: DownloadListener
) : (Context) -> SwipeRefreshLayout {
    override fun invoke(context: Context): SwipeRefreshLayout {
        val swipeRefreshLayout = SwipeRefreshLayout(context)
        val webView = WebView(context)
        // The WebView is stored before it is configured, so ReloadOnRetry and SwipeRefreshUpdate,
        // which read webViewState, can reach this instance.
        webViewState.value = webView
        swipeRefreshLayout.isEnabled = enablePullToRefresh
        // With no brand color, the spinner keeps its default colors. Otherwise its background is
        // dark grey in the dark theme and white in the light theme.
        brandColor?.let { color ->
            swipeRefreshLayout.setColorSchemeColors(color.toArgb())
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                if (isDarkTheme) android.graphics.Color.DKGRAY else android.graphics.Color.WHITE
            )
        }
        swipeRefreshLayout.setOnRefreshListener {
            // isEnabled is already false in this case, but if a refresh still fires, resetting
            // both the state and the view flag keeps the spinner from staying visible.
            if (!enablePullToRefresh) {
                isRefreshingState.value = false
                swipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }
            // The error is cleared so a stale message is not shown during the new load. Setting
            // isRefreshingState to true lets SwipeRefreshUpdate keep the spinner visible when it
            // runs again.
            loadErrorState.value = null
            isRefreshingState.value = true
            webView.reload()
        }
        swipeRefreshLayout.addView(
            webView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.displayZoomControls = false
        webView.settings.builtInZoomControls = false
        webView.settings.allowFileAccess = enableFileUpload || enableFileDownload // Limiter l'accès au fichier
        webView.settings.allowContentAccess = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Page scripts reach the bridge object under the global name AndroidBlobDownloader.
        webView.addJavascriptInterface(downloadJavascriptBridge, "AndroidBlobDownloader")
        // Both clients receive the same layout and loading flags that the refresh listener uses,
        // so they act on the same spinner and state.
        webView.webChromeClient = FollowTitleChromeClient(
            followPageTitle = followPageTitle,
            appTitle = appTitle,
            pageTitleState = pageTitleState,
            swipeRefreshLayout = swipeRefreshLayout,
            progressState = progressState,
            isLoadingState = isLoadingState,
            isRefreshingState = isRefreshingState,
            onRequestFileChooser = onRequestFileChooser
        )
        webView.webViewClient = PageWebViewClient(
            canGoBackState = canGoBackState,
            enableFileDownload = enableFileDownload,
            requestBlobDownload = requestBlobDownload,
            context = context,
            openExternalLink = openExternalLink,
            allowedDomains = allowedDomains,
            openExternalLinksInBrowser = openExternalLinksInBrowser,
            updateDownloadReferer = updateDownloadReferer,
            swipeRefreshLayout = swipeRefreshLayout,
            isLoadingState = isLoadingState,
            isRefreshingState = isRefreshingState,
            loadErrorState = loadErrorState
        )
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            updateDownloadReferer(webView.url ?: webView.originalUrl)
            if (enableFileDownload) {
                // A blob URL exists only inside the page, so it goes to requestBlobDownload along
                // with the WebView. Any other URL goes to the shared listener with a content
                // length of 0.
                if (url.startsWith("blob:", ignoreCase = true)) {
                    requestBlobDownload(webView, url, contentDisposition, mimeType)
                } else {
                    downloadListener.onDownloadStart(url, userAgent, contentDisposition, mimeType, 0)
                }
            } else {
                // When file download is disabled, the URL is handed to openExternalLink instead of
                // being downloaded.
                openExternalLink(url)
            }
        }
        // The start URL is loaded last, after the clients and the download listener are attached,
        // so the first navigation goes through them.
        webView.loadUrl(startUrl)
        return swipeRefreshLayout
    }
}
