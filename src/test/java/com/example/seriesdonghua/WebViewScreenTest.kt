/*
 * Runs MainActivity under Robolectric and calls the WebView's clients directly. Each behaviour of
 * WebViewScreen is checked through what Android records: loaded URLs, started intents, window
 * flags, orientation, stored preferences and the Compose semantics tree. start builds a fresh
 * activity, whose first composition creates the WebView and stores it in activity.webView; the
 * helpers then read the clients from that WebView's shadow. idle runs the main looper so Compose
 * state changes take effect before an assertion reads them.
 */
package com.example.seriesdonghua

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * These are getters rather than stored values, so they follow whichever WebView the latest
     * start() created.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    /**
     * This is the application's prefs file, the same one the activity and the WebView clients
     * read, so a commit here changes what they see.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("donghua_prefs", Context.MODE_PRIVATE)

    // Starts the app as Android does: MainActivity from the manifest, through its whole start
    @Before
    fun start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // factory has run and set activity.webView.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.webView!!
    }

    // Runs Compose's pending frames; after each test too, since a frame that Robolectric's looper reset drops stalls Compose in the next
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Builds a fake request: getUrl parses the given string, and mainFrame lets tests tell page
     * loads apart from subresources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // The URL of the next ACTION_VIEW intent the app started (a Custom Tab is one too), or null
    private fun opened() = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun startLoadsStoredDomainUrl() {
        // With no stored domain_url, the default URL is loaded.
        assertEquals("https://site.example/", shadowOf(webView).lastLoadedUrl)
        prefs.edit().putString("domain_url", "https://mirror.example/").commit()
        // Calling start() again builds a new activity and WebView, which read the committed prefs;
        // the getters above then point at them.
        start()
        assertEquals("https://mirror.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loadingBarShowsProgressUntilDoneAndHidesInFullscreen() {
        // The ComposeView that setContent placed in the content frame; its first child is the
        // Compose root holding the semantics tree.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Returns the bar's current value, or null when no node carries a progress range, meaning
        // the bar has left the tree. The idle call lets the fade-out finish first.
        fun progress(): Float? {
            fun find(node: SemanticsNode): Float? = node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current
                ?: node.children.firstNotNullOfOrNull { find(it) }
            idle()
            return find((root.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
        }
        chrome.onProgressChanged(webView, 40)
        assertEquals(0.4f, progress()!!, 0.001f)
        // Fullscreen alone hides the bar although loading is still at 40, and leaving fullscreen
        // brings it back at the same value.
        chrome.onShowCustomView(View(activity)) {}
        assertNull(progress())
        chrome.onHideCustomView()
        assertEquals(0.4f, progress()!!, 0.001f)
        chrome.onProgressChanged(webView, 100)
        assertNull(progress())
    }

    @Test
    fun appHostsStayInTheWebViewOthersOpenOutside() {
        // The stored hosts differ from the defaults, so both the prefs-derived hosts and the fixed
        // hosts are checked.
        prefs.edit().putString("domain_url", "https://new-domain.example/").putString("mirror_url", "https://new-mirror.example/").commit()
        for (host in listOf("new-domain.example", "new-mirror.example", "site.example", "mirror.example", "local-dev.example", "localhost", "127.0.0.1")) {
            assertFalse(host, client.shouldOverrideUrlLoading(webView, request("https://$host/watch/1")))
        }
        // No intent was started for any app host.
        assertNull(opened())
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        assertEquals("https://other.example/page", opened())
    }

    @Test
    fun googleSignInOpensOutsideWithReturnUrl() {
        // Gives view.url a value, the page that return_url should point back to.
        webView.loadUrl("https://site.example/watch/1")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://site.example/auth/google")))
        // app=1 is joined with ? because the URL had no query, followed by return_url holding the
        // encoded page URL.
        assertEquals("https://site.example/auth/google?app=1&return_url=" + Uri.encode("https://site.example/watch/1"), opened())
        // URLs already holding app=1, or on the Google hosts, are opened exactly as given.
        for (url in listOf("https://site.example/auth/google?app=1", "https://accounts.google.com/o/oauth2/auth", "https://oauth2.googleapis.com/token")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, opened())
        }
    }

    @Test
    fun unreachableServerSwitchesToMirror() {
        // Each call stores the domain and loads about:blank, so lastLoadedUrl stays about:blank
        // unless the error handler loads a mirror URL.
        fun fail(url: String, code: Int, mainFrame: Boolean = true, domain: String = "https://site.example/") {
            prefs.edit().putString("domain_url", domain).commit()
            webView.loadUrl("about:blank")
            client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription() = "failed"
            })
        }
        for (code in listOf(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT)) {
            fail("https://site.example/watch/1", code)
            assertEquals("https://mirror.example/", prefs.getString("domain_url", null))
            assertEquals("https://mirror.example/watch/1", shadowOf(webView).lastLoadedUrl)
        }
        // An http URL is rewritten to https on the mirror.
        fail("http://site.example/watch/1", WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals("https://mirror.example/watch/1", shadowOf(webView).lastLoadedUrl)
        for (mainFrame in listOf(false, true)) {
            // A subframe lookup error and a main-frame bad-URL error both leave prefs and the
            // loaded page untouched.
            fail("https://site.example/watch/1", if (mainFrame) WebViewClient.ERROR_BAD_URL else WebViewClient.ERROR_HOST_LOOKUP, mainFrame)
            assertEquals("https://site.example/", prefs.getString("domain_url", null))
            assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        }
        // Offline: the mirror fails too, so no reload of the same URL, and the next start tries the main server
        fail("https://mirror.example/watch/1", WebViewClient.ERROR_HOST_LOOKUP, domain = "https://mirror.example/")
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        // The key has been removed, so getString returns the given default; a stored value would
        // still have been the mirror.
        assertEquals("https://site.example/", prefs.getString("domain_url", "https://site.example/"))
    }

    @Test
    fun backLeavesFullscreenThenGoesBackInTheWebView() {
        var hidden = 0
        // Fullscreen enables BackHandler, and idle lets the composition pick up the new enabled
        // state before the press.
        chrome.onShowCustomView(View(activity)) { hidden++ }
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, hidden)
        // Two history entries plus a history update make canGoBack true, which enables BackHandler
        // without fullscreen.
        shadowOf(webView).pushEntryToHistory("https://site.example/")
        shadowOf(webView).pushEntryToHistory("https://site.example/watch/1")
        client.doUpdateVisitedHistory(webView, "https://site.example/watch/1", false)
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        // The second press goes back in the WebView; it neither closes fullscreen again nor
        // finishes the activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(1, hidden)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoCoversTheWindowInLandscape() {
        val decor = activity.window.decorView
        val video = View(activity)
        val hidden = mutableListOf<String>()
        chrome.onShowCustomView(video) { hidden += "first" }
        // The video is added straight to the decor view, over the Compose content.
        assertSame(decor, video.parent)
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // A second show while the first is on is refused at once through its own callback.
        chrome.onShowCustomView(View(activity)) { hidden += "second" }
        assertEquals(listOf("second"), hidden)
        chrome.onHideCustomView()
        assertNull(video.parent)
        // Hiding removes the first video and only then calls its callback.
        assertEquals(listOf("second", "first"), hidden)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun fileChooserAnswersThePageWithTheChosenFile() {
        val answers = mutableListOf<List<Uri>?>()
        // Opens a chooser with an image intent and returns the intent that the launcher started.
        fun choose(): Intent {
            chrome.onShowFileChooser(webView, ValueCallback { answers += it?.toList() }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            })
            return shadowOf(activity).nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_GET_CONTENT, it.action) }
        }
        choose()
        // Opening a second chooser answers the first callback with null, so each callback gets one
        // answer.
        val chooser = choose()
        assertEquals(listOf(null), answers)
        val file = Uri.parse("content://media/external/images/1")
        // An OK result with data hands the page a one-element list.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(null, listOf(file)), answers)
        // A cancelled result answers null even though it carries data.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, Intent().setData(file))
        assertEquals(listOf(null, listOf(file), null), answers)
    }

    @Test
    fun popupWindowsOpenInTheAppOrOutside() {
        // Builds the main WebView's transport plus a message on the main looper, the form in which
        // WebView hands a window request to onCreateWindow.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        // A popup to an app host is loaded by the main WebView, not by the popup, and starts no
        // intent.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://mirror.example/watch/2")))
        assertEquals("https://mirror.example/watch/2", shadowOf(webView).lastLoadedUrl)
        assertNull(opened())
        // Google and foreign hosts each leave through an ACTION_VIEW intent.
        for (url in listOf("https://accounts.google.com/signin", "https://other.example/ad")) {
            assertTrue(popupClient.shouldOverrideUrlLoading(popup, request(url)))
            assertEquals(url, opened())
        }
        // Without a parent view, no popup is made.
        assertFalse(chrome.onCreateWindow(null, false, true, message))
    }

    @Test
    fun pageSeesThePushBridge() {
        // The bridge is registered under the name AndroidPushBridge, which the page uses to reach
        // it.
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidPushBridge") is MainActivity.AndroidPushBridge)
    }
}
