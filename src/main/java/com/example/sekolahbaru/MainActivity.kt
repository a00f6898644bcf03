/*
 * Hosts a site inside a WebView, with a navigation drawer and a footer of shortcut buttons.
 * onCreate reads an ordered list of URLs from the launching intent, keeps the first as the base
 * address and the rest as fixed links, then configures the WebView and runs setupWebViewClient,
 * setupMenuRecyclerView and setupFooterButtons before loading the base address. Those setup
 * methods read the stored URLs, so they must run after the fields are filled. The WebViewClient
 * filters and reroutes navigations and injects page-tweaking scripts, while the WebChromeClient
 * passes file inputs to fileChooserLauncher through the shared filePathCallback field.
 */
package com.example.sekolahbaru

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.sekolahbaru.adapter.MenuAdapter
import com.example.sekolahbaru.model.MenuItem

class MainActivity : AppCompatActivity() {

    private lateinit var menuRecyclerView: RecyclerView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var webView: WebView
    /**
     * Stored without trailing slashes, so the menu and footer handlers can append paths such as
     * "/lobby" and get a single slash between the host and the path.
     */
    private var mainUrl: String? = null

    /**
     * These fields are filled from fixed positions of the incoming URL list and stay null if
     * onCreate ends early; the click handlers use let, so a null link is skipped instead of
     * loaded.
     */
    private var linkBuktiJP: String? = null
    private var linkLiveChat: String? = null
    private var linkLuckySpin: String? = null
    private var linkPrediksi: String? = null
    private var linkRTP: String? = null
    private var linkTele: String? = null
    private var linkWa: String? = null

    /**
     * Holds at most one pending WebView file request. onShowFileChooser sets it, and the launcher
     * result answers and clears it, so each request gets exactly one reply.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (filePathCallback == null) return@registerForActivityResult

        var results: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A single pick arrives in dataString. Only when that is absent are the clipData
                // items read, so a multi-select of three files becomes an array of three URIs.
                data.dataString?.let {
                    results = arrayOf(Uri.parse(it))
                } ?: run {
                    data.clipData?.let { clipData ->
                        results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    }
                }
            }
        }

        // A null array, sent on cancel or when no data came back, tells the WebView the chooser
        // was dismissed. Clearing the field afterwards lets the next file input start fresh.
        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    companion object {
        /**
         * isBlacklistedDomain matches these entries as substrings of the host, so subdomains of a
         * listed host are blocked too.
         */
        private val BLACKLIST_DOMAINS = arrayOf(
            "blocked-a.example",
            "games5.blocked-b.example",
            "blocked-c.example"
        )
        private const val TAG = "WebViewDebug"
    }

    /**
     * JavaScript must be on because onPageFinished injects scripts with evaluateJavascript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // webView is assigned before the URL check, so onDestroy can still call destroy after the
        // early finish() in the else branch.
        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.TRANSPARENT)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        menuRecyclerView = findViewById(R.id.nav_view_recycler)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // The list order is the base URL, then linkPrediksi, linkRTP, linkBuktiJP, linkTele,
        // linkWa, linkLiveChat and linkLuckySpin. Reading index 7 means a non-empty list must hold
        // at least eight entries.
        val receivedUrls = intent.getStringArrayListExtra("allUrls")

        if (!receivedUrls.isNullOrEmpty()) {
            mainUrl = receivedUrls[0].trimEnd('/')
            linkPrediksi = receivedUrls[1]
            linkRTP = receivedUrls[2]
            linkBuktiJP = receivedUrls[3]
            linkTele = receivedUrls[4]
            linkWa = receivedUrls[5]
            linkLiveChat = receivedUrls[6]
            linkLuckySpin = receivedUrls[7]

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                setSupportZoom(true)
                // File and content access let the page work with local URIs, such as those
                // returned by the file chooser below.
                allowFileAccess = true
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            webView.visibility = View.VISIBLE

            setupWebViewClient()
            setupMenuRecyclerView()
            setupFooterButtons()

            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    filePath: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // Any request still pending is answered with null first, so the WebView is not
                    // left waiting on a request that is being replaced.
                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = filePath

                    // createIntent builds the chooser intent from the page input's accept types
                    // and multiple-selection setting.
                    val intent = fileChooserParams.createIntent()

                    try {
                        fileChooserLauncher.launch(intent!!)
                    } catch (e: ActivityNotFoundException) {
                        // Returning false tells the WebView that no chooser is showing, so the
                        // stored callback is dropped without being invoked.
                        this@MainActivity.filePathCallback = null
                        Toast.makeText(this@MainActivity, "Tidak dapat membuka pemilih file", Toast.LENGTH_LONG).show()
                        return false
                    }
                    return true
                }
            }
            mainUrl?.let {
                webView.loadUrl(it)
            }
        } else {
            Toast.makeText(this, "URL tidak valid.", Toast.LENGTH_LONG).show()
            Log.e(TAG, "URL yang diterima dari SplashActivity kosong atau null.")
            finish()
        }

        // Back first steps through the WebView history. Once none is left, the callback disables
        // itself and dispatches the press again, so the next handler in line, normally the
        // activity's default, closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            // Shows a dialog for every reported load error, with its description and the failing
            // URL.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Kesalahan Pemuatan Halaman")
                    .setMessage("Terjadi kesalahan saat memuat halaman:\n$description\nURL: $failingUrl")
                    .setPositiveButton("OK", null)
                    .show()
            }

            // Runs after each page load, so the tweaks are applied again on every navigation.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Halaman selesai dimuat: $url")
                // Remove the page's app container and its layout classes
                val scriptToModifyPage = """
                (function() {
                    $('.app-container').hide();
                    $('.smartb1').removeClass('shead');
                    $('.smartb2').removeClass('sindex');
                    $('.smartb3').removeClass('slc');
                    $('.smartb4').removeClass('scontent');
                    $('.app-container').remove();
                })();
                """.trimIndent()
                // The script calls $, so it only takes effect on pages that define it. The null
                // callback discards any result.
                view.evaluateJavascript(scriptToModifyPage, null)
                if (url == "${mainUrl}/rules") {
                    Log.d("MyWebViewClient", "Halaman Rules selesai dimuat: $url")
                    val scriptToModifyPage = """
                        (function() {
                            var peraturan = document.querySelector('.peraturan-button-wrapper');
                            if (peraturan) {
                              peraturan.style.marginBottom = '50px';
                            }
                        })();
                        """.trimIndent()
                    view.evaluateJavascript(scriptToModifyPage, null)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true cancels a navigation to a matching host without any message. A
                // URL with no host becomes an empty string, which no entry matches.
                if (isBlacklistedDomain(Uri.parse(url).host ?: "")) return true

                if (url.startsWith("http://https://")) {
                    val correctedUrl = url.replace("http://https://", "https://")
                    view.loadUrl(correctedUrl)
                    return true
                }

                // The WebView cannot load these app schemes, so they go to ACTION_VIEW. The method
                // returns true whether or not an app opens, so the WebView never tries them
                // itself.
                val specialSchemes = listOf("whatsapp:", "tg:", "fb:", "instagram:")
                if (specialSchemes.any { url.startsWith(it) }) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Aplikasi tidak ditemukan untuk URL: $url")
                        Toast.makeText(view.context, "Aplikasi tidak ditemukan.", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                if (url.startsWith("intent://")) {
                    try {
                        // parseUri throws on a malformed URI. The catch turns that into the same
                        // toast as a missing app.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Only let web pages open browsable targets, never explicit components
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view.context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Gagal membuka URL intent: ${e.message}")
                        Toast.makeText(view.context, "Aplikasi tidak ditemukan.", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // Returning false lets the WebView load every other URL itself.
                return false
            }
        }
    }

    /**
     * Builds the drawer list. Header items use negative ids so they never match a branch of the
     * click handler, and the Informasi and Layanan headers carry their entries as subItems for the
     * adapter.
     */
    private fun setupMenuRecyclerView() {
        val menuItems = mutableListOf<MenuItem>().apply {
            add(MenuItem(id = -1, icon = 0, title = "HEADER", isHeader = true))
            mainUrl?.let {
                add(MenuItem(id = 1, icon = R.drawable.ic_beranda, title = "Beranda"))
                add(MenuItem(id = 2, icon = R.drawable.ic_cara_bermain, title = "Cara Bermain"))
                add(MenuItem(id = 3, icon = R.drawable.ic_promo, title = "Promosi"))
                val informasiSubItems = listOf(
                    MenuItem(id = 4, icon = R.drawable.ic_jadwal_pasaran, title = "Jadwal Pasaran Togel"),
                    MenuItem(id = 5, icon = R.drawable.ic_buktijp, title = "Bukti Pembayaran"),
                    MenuItem(id = 6, icon = R.drawable.ic_lupa_password, title = "Lupa Password"),
                    MenuItem(id = 7, icon = R.drawable.ic_rtp_live, title = "RTP Live")
                )
                add(MenuItem(id = -2, icon = R.drawable.ic_informasi, title = "Informasi", isHeader = true, subItems = informasiSubItems))
                val layananSubItems = listOf(
                    MenuItem(id = 8, icon = R.drawable.ic_hubungi_kami, title = "Hubungi Kami"),
                    MenuItem(id = 9, icon = R.drawable.ic_faq, title = "FAQ ExampleSite")
                )
                add(MenuItem(id = -3, icon = R.drawable.ic_layanan, title = "Layanan", isHeader = true, subItems = layananSubItems))
            }
        }

        // Ids map to destinations. For example, id 4 loads "$mainUrl/news/6192", while ids 5 and 7
        // load the stored external links. A header click leaves the drawer open, so it can expand
        // without the drawer closing.
        val menuAdapter = MenuAdapter(menuItems) { menuItem ->
            when (menuItem.id) {
                1 -> webView.loadUrl("${mainUrl}/lobby")
                2 -> webView.loadUrl("${mainUrl}/rules-game")
                3 -> webView.loadUrl("${mainUrl}/promotion/v2")
                4 -> webView.loadUrl("${mainUrl}/news/6192")
                5 -> linkBuktiJP?.let { webView.loadUrl(it) }
                6 -> webView.loadUrl("${mainUrl}/forgot/password")
                7 -> linkRTP?.let { webView.loadUrl(it) }
                8 -> webView.loadUrl("$mainUrl/support")
                9 -> webView.loadUrl("$mainUrl/news/6191")
            }
            if (!menuItem.isHeader) {
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        }

        menuRecyclerView.layoutManager = LinearLayoutManager(this)
        menuRecyclerView.adapter = menuAdapter
    }

    private fun setupFooterButtons() {
        // The handler posts to the main looper so the delayed visibility changes run on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())

        val btnPrediksi: ImageButton = findViewById(R.id.btn_prediksi)
        val btnRtp: ImageButton = findViewById(R.id.btn_rtp)
        val btnChat: ImageButton = findViewById(R.id.btn_chat)
        val btnLink: ImageButton = findViewById(R.id.btn_link)
        val btnHome: ImageButton = findViewById(R.id.btn_home)
        val btnRefresh: ImageButton = findViewById(R.id.btn_refresh)
        val btnLuckySpin: Button = findViewById(R.id.btn_luckyspin)
        val btnLivechat: ImageButton = findViewById(R.id.btn_livechat)
        val btnTele: ImageButton = findViewById(R.id.btn_tele)
        val btnWa: ImageButton = findViewById(R.id.btn_wa)
        val subMenuContainer: RelativeLayout = findViewById(R.id.subMenuContainer)

        // The pulse animation starts once at setup, to draw attention to the lucky-spin button.
        val pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.data_pulse)
        btnLuckySpin.startAnimation(pulseAnimation)

        // A null link shows a toast here, unlike the sub-menu buttons below, which do nothing when
        // their link is null.
        btnPrediksi.setOnClickListener { linkPrediksi?.let { webView.loadUrl(it) } ?: Toast.makeText(this, "URL Prediksi tidak tersedia.", Toast.LENGTH_SHORT).show() }
        btnRtp.setOnClickListener { linkRTP?.let { webView.loadUrl(it) } ?: Toast.makeText(this, "URL RTP tidak tersedia.", Toast.LENGTH_SHORT).show() }

        // Toggles the contact sub-menu, revealing its buttons one after another
        btnChat.setOnClickListener {
            // Opening reveals the three buttons at 100, 200 and 300 ms. Closing hides the
            // container and all three buttons at once.
            if (subMenuContainer.visibility == View.GONE) {
                subMenuContainer.visibility = View.VISIBLE
                handler.postDelayed({ btnLivechat.visibility = View.VISIBLE }, 100)
                handler.postDelayed({ btnTele.visibility = View.VISIBLE }, 200)
                handler.postDelayed({ btnWa.visibility = View.VISIBLE }, 300)
            } else {
                subMenuContainer.visibility = View.GONE
                btnLivechat.visibility = View.GONE
                btnWa.visibility = View.GONE
                btnTele.visibility = View.GONE
            }
        }

        btnLink.setOnClickListener {
            webView.goBack()
        }
        // Uses the same lobby path as the drawer's first item, so both lead to the same page.
        btnHome.setOnClickListener { mainUrl?.let { webView.loadUrl("$it/lobby") } ?: Toast.makeText(this, "URL utama tidak tersedia.", Toast.LENGTH_SHORT).show() }
        btnRefresh.setOnClickListener { webView.reload() }
        btnLuckySpin.setOnClickListener { linkLuckySpin?.let { webView.loadUrl(it) } }
        btnLivechat.setOnClickListener { linkLiveChat?.let { webView.loadUrl(it) } }
        btnTele.setOnClickListener { linkTele?.let { webView.loadUrl(it) } }
        btnWa.setOnClickListener { linkWa?.let { webView.loadUrl(it) } }
    }

    private fun isBlacklistedDomain(host: String): Boolean {
        return BLACKLIST_DOMAINS.any { host.contains(it) }
    }

    /**
     * Pausing the WebView along with the activity stops its extra processing while the screen is
     * hidden. onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * The WebView is destroyed before super.onDestroy so its resources are released while the
     * activity is still being torn down.
     */
    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
