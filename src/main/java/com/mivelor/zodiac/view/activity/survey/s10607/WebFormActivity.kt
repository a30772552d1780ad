/*
 * Fills the screen with one WebView that runs JavaScript and loads the survey page under
 * AppConfig's content URL. finishActivity finishes only once the WebView history is empty, and it
 * needs webView, which is set in onCreate.
 */
package com.mivelor.zodiac.view.activity.survey.s10607

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.config.AppConfig
import app.ui.activity.FinishOnBackActivity

/**
 * The web form of survey 10607, opened from the survey dialog when the choice list is not enabled.
 * Links open inside the form, and back steps back through its pages before closing it.
 */
class WebFormActivity : FinishOnBackActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        webView.loadUrl(AppConfig.INSTANCE.contentUrl + "/survey/10607")
    }

    override fun finishActivity() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }
}
