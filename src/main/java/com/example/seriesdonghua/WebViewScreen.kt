/*
 * Shows the site in a full-screen WebView inside Compose and decides where each navigation goes.
 * App hosts stay in the WebView: the stored domain and mirror from donghua_prefs, plus fixed
 * hosts. Google sign-in and all other hosts open in a Custom Tab or through an ACTION_VIEW intent.
 * When the stored domain fails to connect on a main-frame load, the code switches to the mirror
 * and writes it back as domain_url, which MainActivity reads as the start URL. The chrome client
 * drives the loading bar, fullscreen video, file uploads through MainActivity's launcher, and
 * popup windows, and reports state to BackHandler and the layout through remembered Compose state.
 */
package com.example.seriesdonghua

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Tells whether a host belongs to the app by exact match against the hosts of the stored
 * domain_url and mirror_url, the fixed default hosts and the local development hosts. In this file
 * it is called only by popup routing. Both stored hosts are lowercased, and the caller passes a
 * lowercased host, so letter case never blocks a match. An unparsable stored URL falls back to its
 * default host. Prefs are read on every call, so a mirror switch made by onReceivedError counts at
 * once.
 */
private fun isAppHost(context: Context, host: String): Boolean {
    val prefs = context.getSharedPreferences("donghua_prefs", Context.MODE_PRIVATE)
    val domainUrl = prefs.getString("domain_url", "https://site.example/") ?: "https://site.example/"
    val mirrorUrl = prefs.getString("mirror_url", "https://mirror.example/") ?: "https://mirror.example/"
    val serverHost = try { java.net.URL(domainUrl).host.lowercase() } catch (e: Exception) { "site.example" }
    val mirrorHost = try { java.net.URL(mirrorUrl).host.lowercase() } catch (e: Exception) { "mirror.example" }
    return host == serverHost || host == mirrorHost || host == "site.example" || host == "mirror.example" ||
            host == "local-dev.example" || host == "localhost" || host == "127.0.0.1"
}

/**
 * Takes the activity to reach its window, file launcher and bridge. initialUrl is loaded only
 * once, when the factory builds the WebView, so a later value does not reload the page.
 */
@Composable
fun WebViewScreen(activity: MainActivity, initialUrl: String) {

        // remember keeps these across recompositions. webViewState lets BackHandler reach the
        // WebView that the factory creates. The other four are written from WebView callbacks and
        // read by BackHandler and the layout.
        val webViewState = remember { mutableStateOf<WebView?>(null) }
        val canGoBack = remember { mutableStateOf(false) }
        val isFullscreen = remember { mutableStateOf(false) }
        // Holds 0 to 100 as reported by onProgressChanged. isLoading starts true so the bar shows
        // before the first report.
        val loadingProgress = remember { mutableStateOf(0) }
        val isLoading = remember { mutableStateOf(true) }

        // Takes back presses only while fullscreen or when the WebView has history; otherwise the
        // press falls through to the activity's default handling. Fullscreen is left first: with a
        // video open and history present, one press closes the video and a second goes back.
        BackHandler(enabled = canGoBack.value || isFullscreen.value) {
            if (isFullscreen.value) {
                // Goes through the chrome client's own onHideCustomView, so view removal, the
                // callback and the resets of system bars and orientation all happen in one place.
                webViewState.value?.webChromeClient?.onHideCustomView()
            } else {
                webViewState.value?.goBack()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0F19))
        ) {
            // factory builds the WebView once; update runs after it and again on each
            // recomposition.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            // Wide viewport and overview mode are off, text zoom is fixed at 100
                            // and zoom is disabled, so the page lays out at device width without
                            // scaling.
                            useWideViewPort = false
                            loadWithOverviewMode = false
                            textZoom = 100
                            setSupportZoom(false)
                            // Together these let scripts open windows and send those windows to
                            // onCreateWindow below instead of loading them in place.
                            javaScriptCanOpenWindowsAutomatically = true
                            setSupportMultipleWindows(true)
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            builtInZoomControls = false
                            displayZoomControls = false
                            
                            setAllowFileAccess(true)
                            
                            // Lets the page start media playback without a tap.
                            mediaPlaybackRequiresUserGesture = false
                            // Strip the WebView markers from the user agent
                            userAgentString = userAgentString.replace("; wv", "")
                                .replace("Version/4.0 ", "")
                        }

                        // Answers every inset dispatch with CONSUMED, so the WebView's own inset
                        // handling is skipped. The space below the status bar comes from
                        // statusBarsPadding in the Compose modifier instead, and fullscreen drops
                        // that padding.
                        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(this) { _, _ ->
                            androidx.core.view.WindowInsetsCompat.CONSUMED
                        }

                        setLayerType(View.LAYER_TYPE_HARDWARE, null)

                        webViewClient = object : WebViewClient() {

                            // Runs on each history change, so canGoBack stays in step with the
                            // WebView and BackHandler is enabled only when there is a page to go
                            // back to.
                            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                super.doUpdateVisitedHistory(view, url, isReload)
                                canGoBack.value = view?.canGoBack() ?: false
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // Returning false lets the WebView load the URL itself; a request
                                // with no URL or no host is left to it.
                                val url = request?.url ?: return false
                                val host = url.host?.lowercase() ?: return false
                                val urlStr = url.toString().lowercase()
                                // Prefs are read on every navigation, so a domain switch made by
                                // onReceivedError applies without a restart. Unparsable stored
                                // URLs fall back to the default hosts.
                                val currentPrefs = context.getSharedPreferences("donghua_prefs", Context.MODE_PRIVATE)
                                val currentDomainUrl = currentPrefs.getString("domain_url", "https://site.example/") ?: "https://site.example/"
                                val currentMirrorUrl = currentPrefs.getString("mirror_url", "https://mirror.example/") ?: "https://mirror.example/"
                                val currentServerHost = try {
                                    java.net.URL(currentDomainUrl).host.lowercase()
                                } catch (e: Exception) {
                                    "site.example"
                                }
                                val currentMirrorHost = try {
                                    java.net.URL(currentMirrorUrl).host.lowercase()
                                } catch (e: Exception) {
                                    "mirror.example"
                                }

                                // Sign-in is caught by path anywhere in the URL or by host
                                // substring, so it is caught on the app's own host too. It is
                                // checked before the app-host test below, which would otherwise
                                // keep it in the WebView.
                                val isGoogleAuth = urlStr.contains("/auth/google") ||
                                        host.contains("accounts.google.com") ||
                                        host.contains("oauth2.googleapis.com")

                                if (isGoogleAuth) {
                                    val currentUrl = view?.url ?: ""
                                    val returnUrlParam = if (currentUrl.isNotEmpty()) "&return_url=${Uri.encode(currentUrl)}" else ""
                                    val appUri = if (urlStr.contains("/auth/google") && !urlStr.contains("app=1")) {
                                        Uri.parse("$url${if (url.toString().contains("?")) "&" else "?"}app=1$returnUrlParam")
                                    } else {
                                        url
                                    }

                                    // Tries a Custom Tab first, then any app that handles
                                    // ACTION_VIEW; if both fail, the attempt is only logged.
                                    try {
                                        val customTabsIntent = CustomTabsIntent.Builder().build()
                                        customTabsIntent.launchUrl(context, appUri)
                                    } catch (e: Exception) {
                                        try {
                                            val intent = Intent(Intent.ACTION_VIEW, appUri)
                                            context.startActivity(intent)
                                        } catch (e2: Exception) {
                                            android.util.Log.e("WebViewClient", "Could not open Google Auth URL: ${e2.message}")
                                        }
                                    }
                                    // Returns true in every sign-in case, so the WebView never
                                    // loads the sign-in page itself.
                                    return true
                                }

                                if (host == currentServerHost || host == currentMirrorHost || host == "site.example" || host == "mirror.example" || host == "local-dev.example" || host == "localhost" || host == "127.0.0.1") {
                                    return false
                                }

                                // Every other host is handed out, and true is returned even when
                                // nothing could open it, so the WebView stays on the current page.
                                return try {
                                    val customTabsIntent = CustomTabsIntent.Builder().build()
                                    customTabsIntent.launchUrl(context, url)
                                    true
                                } catch (e: Exception) {
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW, url)
                                        context.startActivity(intent)
                                        true
                                    } catch (e2: Exception) {
                                        android.util.Log.e("WebViewClient", "Could not open external URL: ${e2.message}")
                                        true
                                    }
                                }
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                super.onReceivedError(view, request, error)
                                // Only main-frame failures count, so a failing image or script
                                // never moves the app to the mirror.
                                if (request?.isForMainFrame == true) {
                                    val errorCode = error?.errorCode
                                    // Only host lookup, connect and timeout errors lead to a
                                    // switch; a bad-URL error, for example, leaves prefs and the
                                    // page as they are.
                                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                                        val failedUrl = request.url?.toString()
                                        if (failedUrl.isNullOrEmpty()) return

                                        val currentPrefs = context.getSharedPreferences("donghua_prefs", Context.MODE_PRIVATE)
                                        val currentDomainUrl = currentPrefs.getString("domain_url", "https://site.example/") ?: "https://site.example/"
                                        val currentMirrorUrl = currentPrefs.getString("mirror_url", "https://mirror.example/") ?: "https://mirror.example/"
                                        
                                        val currentServerHost = try { java.net.URL(currentDomainUrl).host } catch (e: Exception) { "site.example" }
                                        val currentMirrorHost = try { java.net.URL(currentMirrorUrl).host } catch (e: Exception) { "mirror.example" }
                                        
                                        // Switch to the mirror when the main server cannot be reached
                                        if (failedUrl.contains(currentServerHost)) {
                                            // The hosts are equal when domain_url already holds
                                            // the mirror, since the switch below stores the
                                            // mirror's root as domain_url.
                                            if (currentServerHost == currentMirrorHost) {
                                                // The mirror cannot be reached either: stop, and try the main server on the next start
                                                currentPrefs.edit().remove("domain_url").apply()
                                                return
                                            }
                                            val nextMirrorUrl = failedUrl.replace("http://$currentServerHost", "https://$currentMirrorHost").replace(currentServerHost, currentMirrorHost)
                                            // Stored before loading, so the next start and every
                                            // later check already treat the mirror as the domain.
                                            // If the mirror then fails too, the branch above
                                            // clears the key.
                                            currentPrefs.edit().putString("domain_url", "https://$currentMirrorHost/").apply()
                                            view?.loadUrl(nextMirrorUrl)
                                        }
                                    }
                                }
                            }
                        }

                        webChromeClient = object : WebChromeClient() {

                            // The fullscreen view on show and the callback that tells WebView it
                            // is gone; both are null when not fullscreen.
                            private var customView: View? = null
                            private var customViewCallback: CustomViewCallback? = null

                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                super.onProgressChanged(view, newProgress)
                                // For example, 40 draws the bar at 0.4 of its width. Reaching 100
                                // hides the bar, and a later value below 100 shows it again.
                                loadingProgress.value = newProgress
                                isLoading.value = newProgress < 100
                            }

                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // A second request while one view is shown is refused at once
                                // through its own callback, and the first view stays.
                                if (customView != null) {
                                    callback?.onCustomViewHidden()
                                    return
                                }
                                customView = view
                                customViewCallback = callback
                                // Setting isFullscreen drops the status bar padding, hides the
                                // loading bar and enables BackHandler.
                                isFullscreen.value = true
                                (activity.window.decorView as FrameLayout).addView(
                                    customView,
                                    FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                    )
                                )
                                // Hides the status and navigation bars; with the sticky immersive
                                // flag, a swipe shows them only briefly.
                                activity.window.decorView.systemUiVisibility =
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // Forces landscape while the video is shown.
                                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // There is nothing to undo when no view is shown, and this check
                                // also stops a repeated call from firing the callback twice.
                                if (customView == null) return
                                (activity.window.decorView as FrameLayout).removeView(customView)
                                customView = null
                                // The stored callback is told only after the view has left the
                                // decor view.
                                customViewCallback?.onCustomViewHidden()
                                customViewCallback = null
                                isFullscreen.value = false
                                // Restores visible system bars and lets the system choose the
                                // orientation again.
                                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            }

                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: ValueCallback<Array<Uri>>?,
                                fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // A pending callback from an earlier chooser is answered with null
                                // before the new one is stored for fileChooserLauncher, so every
                                // callback gets exactly one answer.
                                activity.fileUploadCallback?.onReceiveValue(null)
                                activity.fileUploadCallback = filePathCallback
                                // Without params there is no intent, and false reports that no
                                // chooser was shown.
                                val intent = fileChooserParams?.createIntent() ?: return false
                                return try {
                                    activity.fileChooserLauncher.launch(intent)
                                    true
                                } catch (e: Exception) {
                                    // Clears the callback when the chooser could not be started;
                                    // false tells WebView that no chooser is open.
                                    activity.fileUploadCallback = null
                                    false
                                }
                            }

                            override fun onCreateWindow(
                                view: WebView?,
                                isDialog: Boolean,
                                isUserGesture: Boolean,
                                resultMsg: android.os.Message?
                            ): Boolean {
                                // The popup is a bare WebView that is never shown; it exists only
                                // to catch the first URL the page sends to it.
                                if (view == null) return false
                                val newWebView = WebView(view.context).apply {
                                    webViewClient = object : WebViewClient() {
                                        override fun shouldOverrideUrlLoading(
                                            v: WebView?,
                                            req: WebResourceRequest?
                                        ): Boolean {
                                            // Each navigation the popup attempts is routed here
                                            // and returns true, so the popup never loads a page
                                            // itself.
                                            val url = req?.url?.toString() ?: return false
                                            // The popup only hands its URL on, so it is freed afterwards
                                            view.post { v?.destroy() }
                                            // If it's Google or Auth, open in Custom Tab
                                            if (url.lowercase().contains("google.com") || url.lowercase().contains("/auth/google")) {
                                                // The match here is any URL containing google.com,
                                                // which is wider than the main client's check.
                                                // Unlike the main client, a failed Custom Tab falls
                                                // back to loading the URL in the main WebView.
                                                try {
                                                    val customTabsIntent = CustomTabsIntent.Builder().build()
                                                    customTabsIntent.launchUrl(view.context, Uri.parse(url))
                                                } catch (e: Exception) {
                                                    view.loadUrl(url)
                                                }
                                                return true
                                            }
                                            val popupHost = req.url?.host?.lowercase()
                                            // App hosts load in the main WebView, so a popup to
                                            // the mirror replaces the current page.
                                            if (popupHost != null && isAppHost(view.context, popupHost)) {
                                                view.loadUrl(url)
                                                return true
                                            }
                                            // Other hosts open in a Custom Tab, then through
                                            // ACTION_VIEW, and otherwise produce only a log line.
                                            try {
                                                val customTabsIntent = CustomTabsIntent.Builder().build()
                                                customTabsIntent.launchUrl(view.context, Uri.parse(url))
                                            } catch (e: Exception) {
                                                try {
                                                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                                } catch (e2: Exception) {
                                                    android.util.Log.e("WebViewClient", "Could not open external URL: ${e2.message}")
                                                }
                                            }
                                            return true
                                        }
                                    }
                                }
                                // WebView passes a WebViewTransport in resultMsg. Setting its
                                // webView and sending the message hands the popup over; without a
                                // transport the window is refused.
                                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                                transport.webView = newWebView
                                resultMsg?.sendToTarget()
                                return true
                            }

                        }

                        // The same instance is shared with BackHandler through webViewState and
                        // with MainActivity through its webView field.
                        webViewState.value = this
                        activity.webView = this
                        
                        // Registered before the first loadUrl, so the bridge is already present on
                        // the first page.
                        addJavascriptInterface(activity.AndroidPushBridge(), "AndroidPushBridge")
                        
                        loadUrl(initialUrl)
                    }
                },
                modifier = if (isFullscreen.value) Modifier
                    .fillMaxSize()
                else Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                update = { webView ->
                    activity.webView = webView
                    canGoBack.value = webView.canGoBack()
                }
            )

            // Loading bar anchored at the top edge
            AnimatedVisibility(
                visible = isLoading.value && !isFullscreen.value,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Reads loadingProgress inside the lambda, so each change redraws the bar without
                // rebuilding it.
                LinearProgressIndicator(
                    progress = { loadingProgress.value / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = Color(0xFF06B6D4),
                    trackColor = Color.Transparent
                )
            }
        }
    }
