/*
 * Feeds WebView progress, page titles and file chooser requests into Compose state and
 * caller-supplied callbacks. Progress drives the loading flags and the pull-to-refresh spinner.
 * The title is copied only when followPageTitle is set. File picking is passed on unchanged.
 */
package com.dornevio.app

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Publishes the page's progress and, with followPageTitle, its title, and hands file chooser
 * requests to onRequestFileChooser.
 */
internal class FollowTitleChromeClient(
    private val followPageTitle: Boolean,
    private val appTitle: String,
    private val pageTitleState: MutableState<String>,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val progressState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val onRequestFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressState.value = newProgress
        // Loading means below 100. At 45, isLoadingState stays true; at 100 it is cleared and any
        // refresh ends, in both the Compose flag and the layout's own spinner flag.
        isLoadingState.value = newProgress < 100
        if (newProgress >= 100) {
            isRefreshingState.value = false
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (followPageTitle) {
            // A page without a title shows the app name.
            pageTitleState.value = title?.takeIf { it.isNotBlank() } ?: appTitle
        }
    }

    /**
     * The callback's result goes straight back to WebView, where true means the callback will be
     * answered later.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean = onRequestFileChooser(filePathCallback, fileChooserParams)
}
