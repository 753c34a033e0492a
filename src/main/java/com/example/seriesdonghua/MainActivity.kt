package com.example.seriesdonghua

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    var webView: WebView? = null

    var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    // Hands the chooser's answer to the page's file input: the chosen Uri, or null when cancelled
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            fileUploadCallback?.onReceiveValue(
                if (result.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
            )
            fileUploadCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mirror failover in WebViewScreen stores the host that works here, so it holds on the next start
        val prefs = getSharedPreferences("donghua_prefs", Context.MODE_PRIVATE)
        val initialUrl = prefs.getString("domain_url", "https://site.example/") ?: "https://site.example/"
        setContent { WebViewScreen(this, initialUrl) }
    }

    // The page sees this object as window.AndroidPushBridge
    inner class AndroidPushBridge
}
