/*
 * Hosts one web page in a Compose screen and sends the page's native requests back to the
 * activity. MainActivity builds WebToAppScreen from its companion settings and passes its own
 * methods in as callbacks. File picking runs through showFileChooser and the fileChooser launcher,
 * which share fileChooserCallback. http downloads go to DownloadManager with the last referer the
 * screen reported, and blob downloads are read by script inside the page and returned through
 * BlobDownloadBridge. WebToAppScreen keeps title, progress, error and history state that the
 * WebView factory and update objects write and the bars and error panel read.
 */
package com.dornevio.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Set by showFileChooser and answered by the launcher result. It holds at most one pending
     * page request at a time.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Written by the screen through updateDownloadReferer and sent as the Referer header of the
     * next enqueued download.
     */
    private var downloadReferer: String? = null

    // A cancelled chooser hands the page null; otherwise every picked file goes back to it.
    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data?.takeIf { result.resultCode == RESULT_OK }
            // clipData is set when several files were picked, and each picked file becomes one
            // array entry, so three files give a three-element array. With no clip, a single data
            // URI gives a one-element array.
            val clip = data?.clipData
            fileChooserCallback?.onReceiveValue(
                if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
                else data?.data?.let { arrayOf(it) }
            )
            // Clearing it means each page request is answered once, and a later stray result
            // reaches no callback.
            fileChooserCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The screen applies the system bar insets itself.
        enableEdgeToEdge()
        setContent {
            // The companion constants pass the settings, and method references let the screen
            // reach the activity without holding it directly.
            WebToAppScreen(
                appTitle = getString(R.string.app_name),
                startUrl = START_URL,
                themeColor = THEME_COLOR,
                statusBarColor = STATUS_BAR_COLOR,
                showTitleBar = SHOW_TITLE_BAR,
                followPageTitle = FOLLOW_PAGE_TITLE,
                enablePullToRefresh = ENABLE_PULL_TO_REFRESH,
                enableFileUpload = ENABLE_FILE_UPLOAD,
                enableFileDownload = ENABLE_FILE_DOWNLOAD,
                openExternalLinksInBrowser = OPEN_EXTERNAL_LINKS_IN_BROWSER,
                allowedDomains = ALLOWED_DOMAINS,
                onRequestFileChooser = ::showFileChooser,
                onRequestFinish = ::finish,
                updateDownloadReferer = { downloadReferer = it },
                openExternalLink = ::openExternalLink,
                downloadListener = ::enqueueDownload,
                requestBlobDownload = ::requestBlobDownload,
                downloadJavascriptBridge = BlobDownloadBridge()
            )
        }
    }

    private fun showFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // If upload is off or the WebView gave no callback or params, nothing is stored and false
        // reports the request as not taken.
        if (!ENABLE_FILE_UPLOAD || callback == null || params == null) return false
        fileChooserCallback = callback
        // createIntent builds a picker intent from the page's input element, such as its accepted
        // types and whether it allows several files.
        fileChooser.launch(params.createIntent())
        return true
    }

    private fun openExternalLink(url: String) {
        try {
            // Uri.parse does not validate the text. startActivity throws ActivityNotFoundException
            // when no installed app handles the intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No app can open the link; the page stays as it is.
        }
    }

    private fun enqueueDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // The name comes from Content-Disposition when present, otherwise from the URL path, and
        // the MIME type can supply its extension.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // The cookies and User-Agent are copied from the WebView so the server sees the same
        // session as the page. The file lands in the public Downloads folder under the guessed
        // name, and a notification stays after it completes.
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .setTitle(fileName)
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .addRequestHeader("Referer", downloadReferer)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    // A blob: URL can only be read inside the page that made it, so the page reads it and hands
    // the bytes to the AndroidBlobDownloader bridge as base64.
    private fun requestBlobDownload(
        view: WebView,
        url: String,
        contentDisposition: String,
        mimeType: String
    ) {
        // The name is guessed here, and both strings are quoted with JSONObject.quote so they
        // enter the script as JavaScript string literals. readAsDataURL yields
        // "data:<mime>;base64,<payload>", and split(',')[1] keeps only the payload. The null
        // callback means the script's result is ignored.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        view.evaluateJavascript(
            "fetch(${JSONObject.quote(url)}).then(r => r.blob()).then(b => {" +
                " const f = new FileReader(); f.onloadend = () => AndroidBlobDownloader" +
                ".saveBase64(f.result.split(',')[1], ${JSONObject.quote(fileName)});" +
                " f.readAsDataURL(b) })",
            null
        )
    }

    private inner class BlobDownloadBridge {
        // Saved in the folder that xml/web_to_app_file_paths names.
        @JavascriptInterface
        fun saveBase64(base64: String, fileName: String) {
            // This is the app-specific external Downloads folder, not the public one that
            // DownloadManager uses. writeBytes replaces any file with the same name.
            val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            File(folder, fileName).writeBytes(Base64.decode(base64, Base64.DEFAULT))
        }
    }

    private companion object {
        // The app's settings.
        const val START_URL = "https://example.com/"
        const val THEME_COLOR = "#1E88E5"
        const val STATUS_BAR_COLOR = "#1565C0"
        const val SHOW_TITLE_BAR = true
        const val FOLLOW_PAGE_TITLE = true
        const val ENABLE_PULL_TO_REFRESH = true
        const val ENABLE_FILE_UPLOAD = true
        const val ENABLE_FILE_DOWNLOAD = true
        const val OPEN_EXTERNAL_LINKS_IN_BROWSER = true
        /**
         * It is a val rather than a const because a Set is not a compile-time constant.
         */
        val ALLOWED_DOMAINS = setOf("example.com")
    }
}

/**
 * The Compose state objects declared first are the channel between the WebView callbacks and the
 * UI. The factory and update objects get the same MutableState instances the bars read, so a write
 * from the view triggers recomposition. The back key, top bar, status bar tint, progress bar and
 * error panel all derive from that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WebToAppScreen(
    appTitle: String,
    startUrl: String,
    themeColor: String,
    statusBarColor: String,
    showTitleBar: Boolean,
    followPageTitle: Boolean,
    enablePullToRefresh: Boolean,
    enableFileUpload: Boolean,
    enableFileDownload: Boolean,
    openExternalLinksInBrowser: Boolean,
    allowedDomains: Set<String>,
    onRequestFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean,
    onRequestFinish: () -> Unit,
    updateDownloadReferer: (String?) -> Unit,
    openExternalLink: (String) -> Unit,
    downloadListener: DownloadListener,
    requestBlobDownload: (WebView, String, String, String) -> Unit,
    downloadJavascriptBridge: Any
) {
    // pageTitle starts as the app title, so the bar shows the app name until a page title is
    // stored.
    val pageTitle = remember { mutableStateOf(appTitle) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    // It is read as a percentage and clamped before it reaches the progress bar.
    val progress = remember { mutableStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    // It stays null until a view is stored, and the BackHandler is disabled while it is null.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val isDarkTheme = isSystemInDarkTheme()

    // Keyed on the string, so parsing runs again only when the setting changes. An invalid string
    // gives null.
    val brandColor = remember(themeColor) { parseThemeColor(themeColor) }
    val topAppBarColor = remember(statusBarColor, themeColor) {
        // The status bar color wins, and the theme color is the fallback. If both fail to parse,
        // the result is null and the bar keeps the Material defaults.
        parseThemeColor(statusBarColor) ?: parseThemeColor(themeColor)
    }
    // Pick black or white content depending on how light the bar background is
    val topBarContentColor = topAppBarColor?.let { fillColor ->
        if (ColorUtils.calculateLuminance(fillColor.toArgb()) > 0.5) Color.Black else Color.White
    } ?: MaterialTheme.colorScheme.onSurface

    // While it is disabled, the back key falls through to the system's default handling.
    BackHandler(enabled = webView.value != null) {
        val currentWebView = webView.value
        if (currentWebView?.canGoBack() == true) {
            currentWebView.goBack()
            // Re-read after stepping back so any UI reading canGoBack matches the view's history.
            syncCanGoBack(canGoBack, currentWebView)
        } else {
            // With no page history left, back closes the activity.
            onRequestFinish()
        }
    }

    // With a title bar, the bar takes the status bar inset and the content pads only for the
    // navigation bar. Without one, safeDrawing pads every edge.
    Scaffold(
        topBar = {
            if (showTitleBar) {
                CenterAlignedTopAppBar(
                    title = {
                        TopBarTitle(
                            followPageTitle = followPageTitle,
                            appTitle = appTitle,
                            pageTitle = pageTitle
                        )
                    },
                    windowInsets = WindowInsets.statusBars,
                    colors = if (topAppBarColor != null) {
                        TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = topAppBarColor,
                            titleContentColor = topBarContentColor
                        )
                    } else {
                        TopAppBarDefaults.centerAlignedTopAppBarColors()
                    }
                )
            }
        },
        contentWindowInsets = if (showTitleBar) WindowInsets.navigationBars else WindowInsets.safeDrawing
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Without a title bar, tint the status bar area directly
            if (!showTitleBar && topAppBarColor != null) {
                // This sits outside the padded box, so it fills the top inset gap that safeDrawing
                // leaves above the page.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(topAppBarColor)
                        .align(Alignment.TopCenter)
                )
            }

            // The progress bar and error panel are drawn after the AndroidView in the same Box, so
            // they lie on top of the page.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The factory runs once per view, so values it captures, including isDarkTheme,
                // stay as they were at creation. Only what SwipeRefreshUpdate re-applies follows
                // later recompositions.
                AndroidView(
                    factory = RefreshWebViewFactory(
                        enablePullToRefresh = enablePullToRefresh,
                        brandColor = brandColor,
                        webViewState = webView,
                        isDarkTheme = isDarkTheme,
                        isRefreshingState = isRefreshing,
                        loadErrorState = loadError,
                        enableFileUpload = enableFileUpload,
                        enableFileDownload = enableFileDownload,
                        downloadJavascriptBridge = downloadJavascriptBridge,
                        startUrl = startUrl,
                        followPageTitle = followPageTitle,
                        appTitle = appTitle,
                        pageTitleState = pageTitle,
                        progressState = progress,
                        isLoadingState = isLoading,
                        onRequestFileChooser = onRequestFileChooser,
                        canGoBackState = canGoBack,
                        requestBlobDownload = requestBlobDownload,
                        openExternalLink = openExternalLink,
                        allowedDomains = allowedDomains,
                        openExternalLinksInBrowser = openExternalLinksInBrowser,
                        updateDownloadReferer = updateDownloadReferer,
                        downloadListener = downloadListener
                    ),
                    modifier = Modifier.fillMaxSize(),
                    update = SwipeRefreshUpdate(
                        enablePullToRefresh = enablePullToRefresh,
                        isRefreshingState = isRefreshing,
                        webViewState = webView,
                        canGoBackState = canGoBack
                    )
                )

                if (isLoading.value) {
                    // coerceIn keeps the fraction within 0..1. For example, 45 gives 0.45, and any
                    // value above 100 gives 1.0.
                    LinearProgressIndicator(
                        progress = progress.value.coerceIn(0, 100) / 100f,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                        color = brandColor ?: MaterialTheme.colorScheme.primary
                    )
                }

                // A non-null message covers the page with the text and a retry button. A null
                // message shows the page alone.
                loadError.value?.let { errorMessage ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = errorMessage,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // ReloadOnRetry receives the same error and view state objects that the
                        // factory writes.
                        TextButton(
                            onClick = ReloadOnRetry(loadErrorState = loadError, webViewState = webView)
                        ) {
                            RetryButtonLabel()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TopBarTitle(followPageTitle: Boolean, appTitle: String, pageTitle: MutableState<String>) {
    // With followPageTitle off, page titles are ignored and the app name stays. Long titles are
    // cut to one line with an ellipsis.
    Text(
        text = if (followPageTitle) pageTitle.value else appTitle,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun RetryButtonLabel() {
    Text(text = "Retry")
}

/**
 * A null view counts as having no history, so the state becomes false.
 */
internal fun syncCanGoBack(canGoBack: MutableState<Boolean>, view: WebView?) {
    canGoBack.value = view?.canGoBack() == true
}

private fun parseThemeColor(rawColor: String): Color? {
    // Blank input returns null without calling the parser.
    if (rawColor.isBlank()) return null

    // parseColor throws IllegalArgumentException for unrecognised input such as "#12", and
    // runCatching turns that into null.
    return runCatching {
        Color(AndroidColor.parseColor(rawColor))
    }.getOrNull()
}
