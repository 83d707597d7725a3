/*
 * Builds a help screen of three texts, each with one phrase turned into an underlined, colored tap
 * target. onCreate inflates the layout and then calls the three link builders. Each builder finds
 * its phrase inside a longer string resource and spans that range. Two targets open
 * WebViewActivity through openWebPage, passing a title and a fixed address as extras. The third
 * restarts LoginActivity, marked as coming from this screen. The builders must run after
 * setContentView, since each one looks up its TextView by id.
 */
package de.pelrenor.hotspotflat.feature.login

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.pelrenor.hotspotflat.R
import de.pelrenor.hotspotflat.ViewIds
import de.pelrenor.hotspotflat.feature.base.BaseActivity

class LoginHelpActivity : BaseActivity() {

    /**
     * Spans the contact phrase inside the second answer and sends a tap to the contact web page.
     * The phrase resource must occur within the full text, and only its first occurrence is
     * linked.
     */
    private fun linkContactUs() {
        val s = getString(R.string.freenet_login_help_a2)
        val contactUsText = SpannableString(s)

        val contactUs = getString(R.string.freenet_login_help_a2_contact_us)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                openWebPage(getString(R.string.contact_us_screen_title), "https://www.provider.example/kontakt/digitale-welt/")
            }
        }

        // start and end bound the phrase, end exclusive: in a 40-character text where a
        // 10-character phrase begins at index 25, the spans cover 25 until 35.
        val start = s.indexOf(contactUs)
        val end = s.indexOf(contactUs) + contactUs.length
        // Click, underline and color spans share one range, so the linked look matches the tap
        // area exactly; EXCLUSIVE_EXCLUSIVE keeps each span from growing over text inserted at
        // either edge.
        contactUsText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // UnderlineSpan to indicate link
        contactUsText.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the link color
        contactUsText.setSpan(ForegroundColorSpan(getColor(R.color.download_button_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val tv = findViewById<TextView>(ViewIds.a2_tv)
        tv.text = contactUsText

        // Make links clickable
        // Without LinkMovementMethod the span is still drawn, but taps never reach onClick.
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Same pattern for the third answer, but its phrase leads back to the login screen instead of
     * a web page.
     */
    private fun linkLoginHelp() {
        val s = getString(R.string.freenet_login_help_a3)
        val loginHelpText = SpannableString(s)

        val loginHelp = getString(R.string.freenet_login_help_a3_click_here)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = LoginActivity.newIntent(this@LoginHelpActivity)
                // The extra tells LoginActivity it was opened from this help screen, so the key
                // string must match the one LoginActivity reads.
                intent.putExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", true)
                startActivity(intent)
            }
        }

        val start = s.indexOf(loginHelp)
        val end = s.indexOf(loginHelp) + loginHelp.length
        loginHelpText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // UnderlineSpan to indicate link
        loginHelpText.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the link color
        loginHelpText.setSpan(ForegroundColorSpan(getColor(R.color.download_button_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val tv = findViewById<TextView>(ViewIds.a3_tv)
        tv.text = loginHelpText

        // Make links clickable
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Same pattern for the fourth answer, linking its phrase to the tariff page in the web view.
     */
    private fun linkTariffs() {
        val s = getString(R.string.freenet_login_help_a4)
        val tariffsText = SpannableString(s)

        val tariffs = getString(R.string.freenet_login_help_a4_click_here)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                openWebPage(getString(R.string.tarife_screen_title), "https://www.provider.example/tarife/zusatzoptionen/hotspot-flat/")
            }
        }

        val start = s.indexOf(tariffs)
        val end = s.indexOf(tariffs) + tariffs.length
        tariffsText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // UnderlineSpan to indicate link
        tariffsText.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the link color
        tariffsText.setSpan(ForegroundColorSpan(getColor(R.color.download_button_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val tv = findViewById<TextView>(ViewIds.a4_tv)
        tv.text = tariffsText

        // Make links clickable
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Both keys must match the ones WebViewActivity reads in its onCreate: the title fills its
     * header and the link is loaded into its WebView.
     */
    private fun openWebPage(title: String, link: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("TITLE_EXTRA_KEY", title)
        intent.putExtra("LINK_EXTRA_KEY", link)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_help)

        // The header back arrow behaves like the system back button.
        findViewById<ImageView>(ViewIds.backIv).setOnClickListener {
            onBackPressed()
        }

        linkContactUs()
        linkLoginHelp()
        linkTariffs()
    }
}
