/*
 * Reapplies the pull-to-refresh settings to an existing layout. The spinner shows only when
 * pull-to-refresh is enabled and isRefreshingState is true. Then syncCanGoBack receives
 * canGoBackState and the current WebView, which may be null.
 */
package com.dornevio.app

import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SwipeRefreshUpdate(
    private val enablePullToRefresh: Boolean,
    private val isRefreshingState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>,
    private val canGoBackState: MutableState<Boolean>
) : (SwipeRefreshLayout) -> Unit {
    override fun invoke(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.isEnabled = enablePullToRefresh
        swipeRefreshLayout.isRefreshing = enablePullToRefresh && isRefreshingState.value
        syncCanGoBack(canGoBackState, webViewState.value)
    }
}
