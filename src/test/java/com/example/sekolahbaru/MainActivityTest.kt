/*
 * Runs MainActivity under Robolectric and reads its effects through shadow objects. The tests
 * cover the URL the WebView loads, the drawer, footer and chat buttons, and how links are repaired
 * or handed to other apps. They also cover file chooser results, load errors, back presses and
 * lifecycle calls. Most tests start from launch(), so MainActivity gets the same intent and URL
 * list that a real start gives it. WebViewClient and WebChromeClient hooks are called directly.
 * Results are then checked through the shadow's last loaded URL, its call counters or the latest
 * toast and dialog.
 */
package com.example.sekolahbaru

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The base URL the tests expect MainActivity to load at launch. Page paths are appended to it.
 */
private const val MAIN = "https://example.com"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Starts the app as its launcher does: SplashActivity hands MainActivity the URLs
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        shadowOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get()).nextStartedActivity
    ).setup()

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.web get() = shadowOf(webView)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Calls the hook directly. It returns true when the activity handled the URL itself and false
     * when the WebView should load it.
     */
    private fun MainActivity.open(url: String) = web.webViewClient.shouldOverrideUrlLoading(webView, url)

    /**
     * Opens the page's file chooser with fixed parameters that allow several files of any type.
     * Each result the activity delivers is appended to received, including null.
     */
    private fun MainActivity.chooseFiles(received: MutableList<Array<Uri>?>) =
        web.webChromeClient.onShowFileChooser(webView, ValueCallback { received += it }, object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        })

    @Test
    fun launchShowsWebViewAndLoadsMainUrl() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(MAIN, activity.web.lastLoadedUrl)
    }

    @Test
    fun launchWithoutUrlsToastsAndFinishes() {
        // Built without the splash intent, so MainActivity gets no allUrls extra and must refuse
        // to start.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("URL tidak valid.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerEntriesLoadTheirPagesAndGroupsToggle() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<RecyclerView>(R.id.nav_view_recycler)
        // Searches only the rows laid out as children, so an entry that is collapsed or out of
        // view gives null.
        fun row(title: String) = (0 until menu.childCount).map { menu.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.menu_title).text == title }
        fun tap(title: String) {
            row(title)!!.performClick()
            // Runs the work the click posted on the main looper and gives the drawer a second to
            // move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll() // settles the drawer's slide, which a drawn frame would
        }
        // Opened without animation so the rows exist at once.
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        // At first only top-level rows are shown; the group's entry is still hidden.
        assertTrue(row("Sekolah Baru") != null && row("Lupa Password") == null)

        // Tapping a group expands it and leaves the drawer open. Tapping one of its entries then
        // loads that page and closes the drawer.
        tap("Informasi")
        assertTrue(drawer.isDrawerVisible(GravityCompat.START))
        tap("Lupa Password")
        assertEquals("$MAIN/forgot/password", activity.web.lastLoadedUrl)
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        drawer.openDrawer(GravityCompat.START, false)
        tap("Bukti Pembayaran")
        assertEquals("$MAIN/bukti-jp", activity.web.lastLoadedUrl)
        // Reopened because the previous tap closed it. Tapping the group a second time collapses
        // its entries again.
        drawer.openDrawer(GravityCompat.START, false)
        tap("Informasi")
        assertNull(row("Bukti Pembayaran"))
    }

    @Test
    fun footerButtonsLoadTheirPages() {
        val activity = launch().get()
        activity.click(R.id.btn_prediksi)
        assertEquals("$MAIN/prediksi", activity.web.lastLoadedUrl)
        activity.click(R.id.btn_rtp)
        assertEquals("$MAIN/rtp", activity.web.lastLoadedUrl)
        activity.click(R.id.btn_home)
        assertEquals("$MAIN/lobby", activity.web.lastLoadedUrl)
        // Refresh and the link button act on the current page instead of loading a URL, so the
        // tests check their call counters.
        activity.click(R.id.btn_refresh)
        assertEquals(1, activity.web.reloadInvocations)
        // Set first so the link button has history to step back through.
        activity.web.setCanGoBack(true)
        activity.click(R.id.btn_link)
        assertEquals(1, activity.web.goBackInvocations)
        activity.click(R.id.btn_luckyspin)
        assertEquals("$MAIN/luckyspin", activity.web.lastLoadedUrl)
        // An animation attached to the button shows that the tap also plays an effect.
        assertTrue(activity.findViewById<View>(R.id.btn_luckyspin).animation != null)
    }

    @Test
    fun chatRevealsItsButtonsAndHidesThemAgain() {
        val activity = launch().get()
        val buttons = listOf(R.id.btn_livechat, R.id.btn_tele, R.id.btn_wa).map { activity.findViewById<View>(it) }
        activity.click(R.id.btn_chat)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subMenuContainer).visibility)
        // Timed checks: at 100 ms only the first button shows, and by 300 ms all three do, so the
        // buttons appear one after another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), buttons.map { it.visibility })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        val links = listOf("livechat", "telegram", "whatsapp").map { "$MAIN/$it" }
        buttons.zip(links).forEach { (button, link) ->
            button.performClick()
            assertEquals(link, activity.web.lastLoadedUrl)
        }
        // A second tap on chat hides the container and every button at once, with no delay.
        activity.click(R.id.btn_chat)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subMenuContainer).visibility)
        assertTrue(buttons.all { it.visibility == View.GONE })
    }

    @Test
    fun linksAreMendedHandedOnOrLeftToTheWebView() {
        val activity = launch().get()
        // A doubled scheme prefix is repaired and the fixed URL is loaded instead, so the hook
        // reports that it handled the link.
        assertTrue(activity.open("http://https://example.com/a"))
        assertEquals("$MAIN/a", activity.web.lastLoadedUrl)

        // Non-web schemes go to another app through an intent that carries the URL as its data.
        assertTrue(activity.open("whatsapp://send?text=hi"))
        assertEquals(Uri.parse("whatsapp://send?text=hi"), shadowOf(activity).nextStartedActivity.data)

        // The component named inside the intent URL is not kept. The started intent is only
        // browsable and has no explicit target.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;end"
        assertTrue(activity.open(intentUrl))
        val started = shadowOf(activity).nextStartedActivity
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(started.component)

        // This host is handled without any load, so the last page is still the repaired one.
        assertTrue(activity.open("https://games5.blocked-b.example/slot"))
        assertEquals("$MAIN/a", activity.web.lastLoadedUrl)
        // Ordinary links under the main site are left to the WebView.
        assertFalse(activity.open("$MAIN/other"))
    }

    @Test
    fun linksWithoutAnAppToTakeThemToast() {
        val activity = launch().get()
        // Makes Robolectric fail startActivity when no activity matches, so the no-app toast path
        // is reached.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.open("tg://resolve?domain=x"))
        assertEquals("Aplikasi tidak ditemukan.", ShadowToast.getTextOfLatestToast())
        // Cleared so the next assertion can only pass on a new toast.
        ShadowToast.reset()
        assertTrue(activity.open("intent://x/#Intent;scheme=nothing;end"))
        assertEquals("Aplikasi tidak ditemukan.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageCleanUpRunsItsScripts() {
        val activity = launch().get()
        // Each page gets its own clean-up script, chosen by the finished URL. Only a distinctive
        // fragment of each script is matched.
        activity.web.webViewClient.onPageFinished(activity.webView, "$MAIN/lobby")
        assertTrue(activity.web.lastEvaluatedJavascript.contains(".app-container"))
        activity.web.webViewClient.onPageFinished(activity.webView, "$MAIN/rules")
        assertTrue(activity.web.lastEvaluatedJavascript.contains("peraturan.style.marginBottom"))
    }

    @Test
    fun loadErrorShowsDialog() {
        val activity = launch().get()
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the description passed. The dialog
        // must show both that description and the failing URL.
        activity.web.webViewClient.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "$MAIN/x")
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(dialog.isShowing && "net::ERR_NAME_NOT_RESOLVED" in message && "URL: $MAIN/x" in message)
    }

    @Test
    fun fileUploadReturnsThePickedFile() {
        val activity = launch().get()
        val received = mutableListOf<Array<Uri>?>()
        assertTrue(activity.chooseFiles(received))
        // Answers the chooser intent the activity started as if the user had picked one file,
        // returned through the result's data URI.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://f/1")), received.single())
    }

    @Test
    fun fileUploadOfSeveralFilesCancelAndNoChooser() {
        val activity = launch().get()
        val received = mutableListOf<Array<Uri>?>()
        val (a, b) = listOf(Uri.parse("content://f/a"), Uri.parse("content://f/b"))
        activity.chooseFiles(received)
        // Several picks arrive in ClipData rather than in data, and both must come back in order.
        val several = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, several)
        assertArrayEquals(arrayOf(a, b), received.single())

        activity.chooseFiles(received)
        // A cancel with no data intent delivers null as the second entry.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received[1])

        // When no activity can take the chooser intent, the hook returns false and shows a toast
        // instead.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(activity.chooseFiles(received))
        assertEquals("Tidak dapat membuka pemilih file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch().get()
        activity.web.setCanGoBack(true)
        // Back first steps back in the WebView history. It finishes the activity only when there
        // is no history to go back to.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseResumeAndDestroyReachTheWebView() {
        val controller = launch()
        val web = controller.get().web
        // Each lifecycle step must reach the WebView. Pause and stop come before destroy,
        // following the activity lifecycle order.
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
