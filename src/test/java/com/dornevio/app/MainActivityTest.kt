/*
 * Robolectric tests that start MainActivity, find its single WebView and then call the WebView's
 * registered clients and listeners directly, as the platform would. Results are read back from
 * Compose semantics (texts, progress, click actions), from the shadow WebView's counters, and from
 * started intents, DownloadManager requests and saved files. factory builds a standalone refresh
 * layout with individual switches turned off, sharing the pageTitle, isRefreshing and opened
 * fields. idle must run after any state change so Compose recomposes before semantics are read.
 */
package com.dornevio.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * These getters read the shadow afresh on every use, so they return whatever clients the
     * activity registered on its WebView.
     */
    private val shadow get() = shadowOf(webView)
    private val chrome get() = shadow.webChromeClient
    private val client get() = shadow.webViewClient

    @Before
    fun start() {
        // setup drives the activity through create, start and resume; idle then lets Compose
        // finish composing before the view tree is searched.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // single fails the test if the tree holds no WebView or more than one.
        webView = views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    // Compose's UI dispatcher lives for the whole JVM: a callback it posted must run before
    // Robolectric drops the looper's queue, or no later test recomposes.
    @After
    fun drainLooper() = idle()

    @Test
    fun startShowsAppNameAndLoadsStartUrl() {
        assertEquals(R.style.WebToAppPostSplashTheme, activity.themeResId)
        assertTrue(webView.parent is SwipeRefreshLayout)
        // The start URL is the first page the WebView is told to load.
        assertEquals("https://example.com/", shadow.lastLoadedUrl)
        assertTrue("Dornevio" in texts())
    }

    @Test
    fun titleFollowsPageAndBlankTitleShowsAppName() {
        chrome.onReceivedTitle(webView, "Page One")
        idle()
        assertTrue("Page One" in texts())
        // A single space counts as blank, so the title falls back to the app name.
        chrome.onReceivedTitle(webView, " ")
        idle()
        assertTrue("Dornevio" in texts())
    }

    @Test
    fun progressBarShowsWhileLoadingAndGoesAtHundred() {
        chrome.onProgressChanged(webView, 45)
        idle()
        // Progress 45 appears as a bar at 0.45, compared with a tolerance of 0.001.
        assertEquals(0.45f, progress()!!, 0.001f)
        chrome.onProgressChanged(webView, 100)
        idle()
        // At 100 no node carries progress info at all, so progress returns null.
        assertNull(progress())
    }

    @Test
    fun loadErrorShowsMessageAndRetryReloads() {
        client.onReceivedError(webView, request("https://example.com/"), error("net::ERR_FAILED"))
        idle()
        assertTrue("net::ERR_FAILED" in texts())
        // Finds the first clickable node whose own subtree shows Retry and invokes its click
        // action directly, without a touch event.
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && "Retry" in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertFalse("net::ERR_FAILED" in texts())
        // Retry must clear the message and call reload exactly once.
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun subFrameErrorLeavesPageShown() {
        // A failed subresource with mainFrame false must not bring up the error screen.
        client.onReceivedError(webView, request("https://example.com/ad.js", mainFrame = false), error("x"))
        idle()
        assertFalse("Retry" in texts())
    }

    @Test
    fun pullReloadsAndSpinnerStopsWhenPageIsDone() {
        val layout = webView.parent as SwipeRefreshLayout
        // pull fires the refresh listener directly; the page is reloaded once and the spinner
        // stays on until onPageFinished arrives.
        pull(layout)
        idle()
        assertEquals(1, shadow.reloadInvocations)
        assertTrue(layout.isRefreshing)
        client.onPageFinished(webView, "https://example.com/")
        idle()
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        shadow.pushEntryToHistory("https://example.com/")
        shadow.pushEntryToHistory("https://example.com/next")
        // With two history entries the first back press goes back one page and keeps the activity
        // open; the second press finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayOnAllowedDomainsAndOthersLeave() {
        // Both the bare allowed domain and its subdomain return false, so the WebView keeps them.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/a")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.example.com/a")))
        for (url in listOf("https://badexample.com/", "mailto:me@example.com")) {
            // A foreign host and a mailto link are both sent out as an activity whose data is
            // exactly the original URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("blob:https://example.com/1")))
        // With downloads on in the activity, a blob link is read by injected script that contains
        // the URL as a quoted JS string.
        assertTrue(JSONObject.quote("blob:https://example.com/1") in shadow.lastEvaluatedJavascript)
    }

    @Test
    fun linkRoutingEdgeCases() {
        // A scheme no app handles is no crash.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        // With external links off, other hosts stay; with downloads off, a blob: link leaves.
        val offClient = shadowOf(webViewIn(factory(external = false, downloads = false))).webViewClient
        assertFalse(offClient.shouldOverrideUrlLoading(webView, request("https://other.org/")))
        assertTrue(offClient.shouldOverrideUrlLoading(webView, request("blob:https://example.com/2")))
        // The blob link reaches the factory's link-opening callback, which records it in opened.
        assertEquals(listOf("blob:https://example.com/2"), opened)
    }

    @Test
    fun switchesOffKeepTitleAndStopStrayRefresh() {
        val layout = factory(pullToRefresh = false, followTitle = false)
        val view = webViewIn(layout)
        shadowOf(view).webChromeClient.onReceivedTitle(view, "Page One")
        assertEquals("App", pageTitle.value)
        assertFalse(layout.isEnabled)
        // Both refresh flags are forced on so the pull below has something to stop.
        isRefreshing.value = true
        layout.isRefreshing = true
        pull(layout)
        // With pull-to-refresh off, a pull only clears both flags and never reloads.
        assertFalse(isRefreshing.value || layout.isRefreshing)
        assertEquals(0, shadowOf(view).reloadInvocations)
    }

    @Test
    fun fileChooserHandsPickedFileToPage() {
        var picked: Array<Uri>? = null
        // onShowFileChooser returns true, and the picked single URI arrives through the callback
        // once pick delivers the result.
        assertTrue(chrome.onShowFileChooser(webView, { picked = it }, chooserParams))
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), picked)
    }

    @Test
    fun fileChooserHandsSeveralFilesOrNullOnCancel() {
        var picked: Array<Uri>? = null
        chrome.onShowFileChooser(webView, { picked = it }, chooserParams)
        val clip = ClipData.newRawUri("", Uri.parse("content://files/1"))
        clip.addItem(ClipData.Item(Uri.parse("content://files/2")))
        // Several picks arrive as clip data items and reach the page in clip order.
        pick(Activity.RESULT_OK, Intent().also { it.clipData = clip })
        assertEquals(listOf("content://files/1", "content://files/2"), picked!!.map { it.toString() })
        chrome.onShowFileChooser(webView, { picked = it }, chooserParams)
        // A cancelled pick with no data hands null to the callback.
        pick(Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookiesAndReferer() {
        val url = "https://example.com/files/get?id=7"
        CookieManager.getInstance().setCookie(url, "session=1")
        // The filename in the Content-Disposition header becomes the download title and the file
        // name in the Downloads directory.
        shadow.downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        // Headers are checked in order: the cookie stored for the URL, the user agent from the
        // listener, and the start page as referer.
        assertEquals(
            listOf("Cookie" to "session=1", "User-Agent" to "UA", "Referer" to "https://example.com/"),
            request.requestHeaders.map { it.first to it.second }
        )
    }

    @Test
    fun blobDownloadIsReadInPageAndSavedThroughBridge() {
        // A blob download is evaluated as page script that reads the blob and calls back into the
        // AndroidBlobDownloader bridge.
        shadow.downloadListener.onDownloadStart("blob:https://example.com/9", "UA", "", "text/plain", 3)
        val script = shadow.lastEvaluatedJavascript
        assertTrue(JSONObject.quote("blob:https://example.com/9") in script && "AndroidBlobDownloader.saveBase64" in script)
        val bridge = shadow.getJavascriptInterface("AndroidBlobDownloader")
        // The bridge method is called by reflection as page script would, and it must carry
        // JavascriptInterface to be reachable from the page.
        val save = bridge.javaClass.getMethod("saveBase64", String::class.java, String::class.java)
        assertTrue(save.isAnnotationPresent(JavascriptInterface::class.java))
        // The Base64 of hi! is decoded back into note.txt in the app's external Downloads folder.
        save.invoke(bridge, Base64.encodeToString("hi!".toByteArray(), Base64.DEFAULT), "note.txt")
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("hi!", File(folder, "note.txt").readText())
    }

    @Test
    fun downloadsOffHandLinkToOpenExternalLink() {
        val view = webViewIn(factory(downloads = false))
        // With downloads off, an ordinary download link goes to the link-opening callback instead
        // of DownloadManager.
        shadowOf(view).downloadListener.onDownloadStart("https://example.com/f.pdf", "UA", "", "application/pdf", 1)
        assertEquals(listOf("https://example.com/f.pdf"), opened)
    }

    /**
     * JUnit makes a new test instance per test, so these shared fields start fresh each time;
     * opened collects every URL passed to the factory's link-opening callback.
     */
    private val pageTitle = mutableStateOf("App")
    private val isRefreshing = mutableStateOf(false)
    private val opened = mutableListOf<String>()

    private fun webViewIn(layout: SwipeRefreshLayout) = views(layout).filterIsInstance<WebView>().single()

    /**
     * Only the four switches vary. All other arguments are fixed values or no-op callbacks, and
     * invoking the factory with the activity returns the built SwipeRefreshLayout.
     */
    private fun factory(
        pullToRefresh: Boolean = true,
        downloads: Boolean = true,
        external: Boolean = true,
        followTitle: Boolean = true
    ) = RefreshWebViewFactory(
        pullToRefresh, null, mutableStateOf<WebView?>(null), false, isRefreshing, mutableStateOf<String?>(null),
        true, downloads, Any(), "https://example.com/", followTitle, "App", pageTitle, mutableStateOf(0),
        mutableStateOf(true), { _, _ -> false }, mutableStateOf(false), { _, _, _, _ -> }, { opened += it },
        setOf("example.com"), external, {}, { _, _, _, _, _ -> }
    )(activity)

    /**
     * createIntent returns ACTION_GET_CONTENT, which is what pick expects the activity to start.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Takes the next activity started for a result, checks it is the content picker, and feeds the
     * given result code and data back to the activity.
     */
    private fun pick(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    private fun pull(layout: SwipeRefreshLayout) {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh,
        // standing in for a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Only the URL and the main-frame flag vary; the other request fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error code is fixed; the description is what the client shows.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = description
    }

    /**
     * Runs every task queued on the main looper, including Compose recompositions and posted
     * callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Starts from the single Compose root's unmerged semantics tree, so every node is listed
     * separately, parent before children.
     */
    private fun nodes(node: SemanticsNode? = null): List<SemanticsNode> {
        val root = node ?: views(activity.window.decorView).filterIsInstance<ViewRootForTest>().single()
            .semanticsOwner.unmergedRootSemanticsNode
        return listOf(root) + root.children.flatMap { nodes(it) }
    }

    /**
     * A node can carry several text entries; all are flattened, and passing a node limits the
     * search to its subtree.
     */
    private fun texts(node: SemanticsNode? = null) =
        nodes(node).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Reads the current value of the first node with progress info, or null when no progress bar
     * is shown.
     */
    private fun progress() =
        nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }?.current
}
