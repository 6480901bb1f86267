/*
 * Inflates the activity_webview_screen layout without a parent and keeps its root view and the
 * WebView with id webview.
 */
package com.pelsabex.klgandroid.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.pelsabex.klgandroid.R

// Written by hand for layout activity_webview_screen: no Gradle generates view binding here
class ActivityWebviewScreenBinding(val root: View, val webview: WebView) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebviewScreenBinding =
            inflater.inflate(R.layout.activity_webview_screen, null).let {
                // A layout without that id fails here, since webview is non-null.
                ActivityWebviewScreenBinding(it, it.findViewById<WebView>(R.id.webview))
            }
    }
}
