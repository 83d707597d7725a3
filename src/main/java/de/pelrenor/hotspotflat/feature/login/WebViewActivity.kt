/*
 * Shows a titled page in an embedded WebView, taking the header text and address from the extras
 * set by LoginHelpActivity.openWebPage. A multi-finger touch on the title hands the collected
 * HyperLog device logs to an e-mail app.
 */
package de.pelrenor.hotspotflat.feature.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import de.pelrenor.hotspotflat.R
import de.pelrenor.hotspotflat.ViewIds
import de.pelrenor.hotspotflat.feature.base.BaseActivity

class WebViewActivity : BaseActivity() {

    /**
     * Set after the first log e-mail is offered; since it lives in the instance, a new screen
     * instance offers it again.
     */
    private var emailSent = false

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        val title = intent.getStringExtra("TITLE_EXTRA_KEY")
        val link = intent.getStringExtra("LINK_EXTRA_KEY")

        findViewById<TextView>(ViewIds.titleTv).text = title

        findViewById<WebView>(ViewIds.webView).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webViewClient = WebViewClient()

            loadUrl(link)
        }

        findViewById<ImageView>(ViewIds.backIv).setOnClickListener {
            onBackPressed()
        }

        // A multi-finger touch on the title offers the device logs by e-mail, once per screen
        findViewById<TextView>(ViewIds.titleTv).setOnTouchListener { _, event ->

            if (event.pointerCount > 1 && !emailSent) {
                // Every log line is joined with a trailing newline into one body text.
                val list = com.hypertrack.hyperlog.HyperLog.getDeviceLogsAsStringList()
                val sb = StringBuilder()
                list.forEach {
                    sb.append(it).append("\n")
                }

                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "vnd.android.cursor.dir/email"
                val to = arrayOf("logs@support.example")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
                emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")

                startActivity(Intent.createChooser(emailIntent, "Send email..."))

                emailSent = true
            }

            // Returning true consumes every touch on the title, single-finger ones included.
            true
        }
    }
}
