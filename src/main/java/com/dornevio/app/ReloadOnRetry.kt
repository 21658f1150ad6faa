/*
 * Retry action that clears the stored load error and then reloads the current WebView. It does
 * nothing when no WebView exists yet.
 */
package com.dornevio.app

import android.webkit.WebView

import androidx.compose.runtime.MutableState

internal class ReloadOnRetry(
    private val loadErrorState: MutableState<String?>,
    private val webViewState: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        reload()
    }

    fun reload() {
        loadErrorState.value = null
        webViewState.value?.reload()
    }
}
