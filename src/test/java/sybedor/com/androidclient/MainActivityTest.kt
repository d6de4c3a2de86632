/*
 * Drives MainActivity under Robolectric, one test per job the app does, with helpers kept at file
 * level so RulesTest can share them. Each test first shapes the device and then starts a fresh
 * activity with start(). The device is shaped through shadows: network() sets the active network,
 * and SharedPreferences written before start() decide which screen comes up first. Work that
 * leaves the main thread, such as debounced checks and HTTP calls, is awaited with idleUntil,
 * which pumps the main looper between short sleeps. Printed output is caught with captureOut, and
 * the MainActivity extensions read visibility, text, the WebView shadow and the page bridge.
 */
package sybedor.com.androidclient

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import delegates.ServerCommunicationDelegate
import delegates.SystemMethodsDelegate
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Robolectric builds a fresh application for each test, so the preference files and system
 * services reached from here start empty every time.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Opens the preference file the app uses under the same name, so a test can seed values before
 * start() or read what the app wrote.
 */
fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** The active network uses [transport]; null: no network at all. */
fun network(transport: Int?) {
    // Both the legacy NetworkInfo and the capabilities of the active network are set, so code that
    // checks either one sees the same network.
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Clearing the active network info leaves no active network, and therefore no capabilities to
    // look up.
    if (transport == null) return shadowOf(cm).setActiveNetworkInfo(null)
    // The NetworkInfo always claims a connected Wi-Fi type; only the transport in the capabilities
    // differs. For example, TRANSPORT_BLUETOOTH gives a connected NetworkInfo whose capabilities
    // say Bluetooth, which is how the receiver test tells such a network apart from Wi-Fi.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // activeNetwork is read after the line above, so the capabilities attach to the network that
    // was just made active.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
}

/**
 * setup() runs create, start, postCreate, resume and visible, so the activity has already read
 * preferences and network state before the test looks at it.
 */
fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper until [done], while timers and HTTP calls go on in their own threads. */
fun idleUntil(done: () -> Boolean) {
    // 400 rounds of about 10 ms allow roughly four seconds before failing. Each round first runs
    // every task queued on the main looper, so results posted back from other threads are applied
    // before done is checked.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/**
 * Swaps System.out for an in-memory buffer while block runs and returns whatever was printed.
 */
fun captureOut(block: () -> Unit): String {
    val out = System.out
    val bytes = ByteArrayOutputStream()
    System.setOut(PrintStream(bytes, true))
    // The finally puts the real stream back even when block throws, so later tests still print to
    // the console.
    try { block() } finally { System.setOut(out) }
    return bytes.toString()
}

/**
 * Only VISIBLE counts as shown; GONE and INVISIBLE both read as not shown.
 */
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * The shadow records loaded URLs, goBack calls and cache clears, so tests can check what the
 * fragment asked the WebView to do.
 */
val MainActivity.web get() = shadowOf(webViewFragment.asw_view)
/**
 * The cast holds because the fragment registers its SystemMethodsDelegate under the name Android.
 */
val MainActivity.bridge get() = web.getJavascriptInterface("Android") as SystemMethodsDelegate
val MainActivity.uiFlags get() = window.decorView.systemUiVisibility
/**
 * Both flags must be set for the bars to count as hidden; tests mask uiFlags with HIDDEN, so any
 * other flags do not matter.
 */
const val HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

/** One test a job, through MainActivity as the app joins itself. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance for every test method, so every activity starts on Wi-Fi unless
     * a test calls network again.
     */
    init { network(NetworkCapabilities.TRANSPORT_WIFI) }

    @Test
    fun startShowsLoginOrSavedWebAppOrOfflineAlert() {
        val login = start().get()
        assertTrue(login.shown(R.id.login_layout))
        assertFalse(login.shown(R.id.webview_layout))
        // At start the activity asks for a permission, and this is the request code it uses.
        assertEquals(21, shadowOf(login).lastRequestedPermission.requestCode)

        // commit() writes synchronously, so the next start reads the saved address and goes
        // straight to the web app.
        prefs("login_prefs").edit().putString("subdomain", "https://acme.tenant.example").commit()
        val web = start().get()
        assertTrue(web.shown(R.id.webview_layout))
        assertEquals("https://acme.tenant.example", web.web.lastLoadedUrl)

        // With no network the offline alert wins over the login screen, even though a subdomain is
        // still saved.
        network(null)
        val offline = start().get()
        assertTrue(offline.shown(R.id.alert_layout))
        assertFalse(offline.shown(R.id.login_layout))
        assertEquals(app.getString(R.string.no_network), offline.text(R.id.alert_text))
    }

    @Test
    fun cloudTabChecksTypedSubdomainAndBlankDisablesLogin() {
        val activity = start().get()
        // Switching to the URL tab and back again checks that both tab buttons toggle the two
        // input rows.
        activity.findViewById<View>(R.id.url_button).performClick()
        activity.findViewById<View>(R.id.cloud_button).performClick()
        assertTrue(activity.shown(R.id.cloud_linearlayout))
        assertFalse(activity.shown(R.id.url_linearlayout))

        // A name that is no host name fails the debounced check without leaving the machine.
        activity.findViewById<EditText>(R.id.cloud_edittext).setText("my tenant")
        idleUntil { activity.text(R.id.cloud_error_textview) == "Wrong suddomain" }

        // Login is forced on first, so the next assertion proves that clearing the field turns it
        // off rather than it never having been on.
        activity.loginButton.isEnabled = true
        activity.findViewById<EditText>(R.id.cloud_edittext).setText("")
        // There is no waiting here: a blank field disables login at once, unlike the debounced
        // check.
        assertFalse(activity.loginButton.isEnabled)
    }

    @Test
    fun urlTabEnablesLoginForNonBlankAddress() {
        val activity = start().get()
        activity.findViewById<View>(R.id.url_button).performClick()
        assertTrue(activity.shown(R.id.url_linearlayout))
        assertFalse(activity.shown(R.id.cloud_linearlayout))

        // The URL tab asks only for non-blank text, so a bare host enables login once the debounce
        // passes; text made only of spaces counts as blank.
        activity.customurlEdittext.setText("intranet.local")
        idleUntil { activity.loginButton.isEnabled }
        activity.customurlEdittext.setText("  ")
        idleUntil { !activity.loginButton.isEnabled }
    }

    @Test
    fun loginSavesAndLoadsAddressAndPageFinishHidesProcessing() {
        val activity = start().get()
        activity.urlButton.performClick()
        activity.customurlEdittext.setText("intranet.local")
        // After this call the next loadUrl reports page start and finish to the fragment's
        // WebViewClient. Processing stays visible right after the click, and the finish only takes
        // effect once the looper is idled below.
        activity.web.performSuccessfulPageLoadClientCallbacks()
        activity.loginButton.performClick()

        assertTrue(activity.shown(R.id.processing_layout))
        assertTrue(activity.shown(R.id.webview_layout))
        assertFalse(activity.shown(R.id.login_layout))
        assertEquals("http://intranet.local", prefs("login_prefs").getString("subdomain", null))
        assertEquals("http://intranet.local", activity.web.lastLoadedUrl)

        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.shown(R.id.processing_layout))
        // onPageFinished stores the finished URL as history, which disconnect records later carry.
        assertEquals("http://intranet.local", prefs("login_prefs").getString("history", null))
    }

    @Test
    fun httpErrorShowsErrorScreenAndReturnLeadsToLogin() {
        // history is seeded so the test can show that the return button clears it.
        prefs("login_prefs").edit().putString("subdomain", "https://gone.tenant.example").putString("history", "h").commit()
        val activity = start().get()
        // The fragment ignores HTTP errors for subresources, so isForMainFrame must return true
        // for the request to reach the error screen.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://gone.tenant.example")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client is called directly. It never looks at the status code, so any HTTP error on
        // the main frame acts like this 404.
        activity.web.webViewClient.onReceivedHttpError(activity.webViewFragment.asw_view, request,
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))

        assertTrue(activity.shown(R.id.error_layout))
        assertFalse(activity.shown(R.id.webview_layout))
        assertNull(prefs("login_prefs").getString("subdomain", null))
        assertEquals("invalid_subdomain", prefs("login_prefs").getString("invalid_subdomain", null))

        // Returning to login also clears history, so a disconnect after this queues no record
        // until a new page finishes loading.
        activity.returnToLoginButton.performClick()
        assertTrue(activity.shown(R.id.login_layout))
        assertFalse(activity.shown(R.id.error_layout))
        assertNull(prefs("login_prefs").getString("history", null))
    }

    @Test
    fun pageBridgeIsRegisteredAsAndroidAndAnswers() {
        val activity = start().get()
        assertTrue(activity.webViewFragment.asw_view.settings.javaScriptEnabled)
        val bridge = activity.bridge
        // Each listed name must carry @JavascriptInterface, because WebView exposes only annotated
        // methods to page script. first throws if a name is missing from the class entirely.
        for (name in listOf("getUuid", "getSubdomain", "saveSubdomain", "clearSubdomain", "clearHistory", "photoTaken",
                "isDarkModeEnabled", "clearCache", "showKeyboard", "hideKeyboard", "showInputMethods",
                "openNetworkSettings", "resetDefault", "lock", "unlock", "showNFCDialog"))
            assertTrue(name, SystemMethodsDelegate::class.java.methods.first { it.name == name }
                .isAnnotationPresent(android.webkit.JavascriptInterface::class.java))

        // With no saved subdomain the bridge answers DEFAULT, and clearSubdomain brings it back to
        // that state.
        assertEquals("DEFAULT", bridge.getSubdomain())
        bridge.saveSubdomain("https://acme.tenant.example")
        assertEquals("https://acme.tenant.example", bridge.getSubdomain())
        bridge.clearSubdomain()
        assertEquals("DEFAULT", bridge.getSubdomain())
        bridge.photoTaken(true)
        assertTrue(prefs("login_prefs").getBoolean("PHOTO_TAKEN", false))
        // The device id given to the page is the secure ANDROID_ID.
        assertEquals(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID), bridge.getUuid())
        assertFalse(bridge.isDarkModeEnabled())
        bridge.clearCache()
        assertTrue(activity.web.wasClearCacheCalled())
        // The keyboard and input-method calls are only required not to throw.
        bridge.showKeyboard()
        bridge.hideKeyboard()
        bridge.showInputMethods()

        // resetDefault must start a HOME intent and leave Component's enabled state at DEFAULT
        // afterwards, so the launcher choice is asked again without Component staying enabled.
        bridge.resetDefault()
        val home = shadowOf(activity).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            activity.packageManager.getComponentEnabledSetting(android.content.ComponentName(activity, Component::class.java)))
    }

    @Test
    fun lockHidesBarsIgnoresBackAndUnlockShowsThem() {
        val activity = start().get()
        // lock sets locked and hides both the navigation bar and the status bar.
        activity.bridge.lock()
        assertTrue(activity.locked)
        assertEquals(HIDDEN, activity.uiFlags and HIDDEN)

        // The bars are shown again by hand to check that touching the cover hides them once more
        // while the activity is locked.
        activity.window.decorView.systemUiVisibility = 0
        activity.findViewById<View>(R.id.cover).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(HIDDEN, activity.uiFlags and HIDDEN)

        // Back is swallowed while locked: even with history the WebView does not go back, and the
        // activity does not finish.
        activity.web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(0, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.bridge.unlock()
        assertFalse(activity.locked)
        assertEquals(0, activity.uiFlags and HIDDEN)
    }

    @Test
    fun usbReaderDialogTakesTenCharactersWithoutLineBreaks() {
        val controller = start()
        val activity = controller.get()
        val root = activity.webViewFragment.requireView()
        // false shows the code field together with secret_cover; true shows the field but hides
        // the cover.
        activity.bridge.showNFCDialog(false)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.nfc_layout).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.secret_cover).visibility)
        activity.bridge.showNFCDialog(true)
        assertEquals(View.GONE, root.findViewById<View>(R.id.secret_cover).visibility)

        val field = root.findViewById<EditText>(R.id.nfc_code)
        // A line break inside the text does not end the entry, so the dialog stays open.
        field.setText("0123\n45678")
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.nfc_layout).visibility)
        // With the line breaks removed, the text becomes 0123456789AB. Only its first ten
        // characters, 0123456789, are printed, and the code layout is then hidden.
        val out = captureOut { field.append("9AB\r\n") }
        assertTrue(out, out.contains("nfc is 0123456789 "))
        assertEquals(View.GONE, root.findViewById<View>(R.id.nfc_layout).visibility)

        // The dialog is left open while the activity is torn down, and a second of looper time
        // then runs whatever work is still queued; the test passes if nothing throws.
        activity.bridge.showNFCDialog(true)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun networkLostQueuesRecordAndRestoredSendsIt() {
        prefs("login_prefs").edit().putString("history", "https://acme.tenant.example/home").commit()
        val activity = start().get()
        // Reports go to a local HTTP server. The private delegate field is reached by reflection
        // so that its baseURL can point there.
        val server = MockWebServer()
        server.start()
        (MainActivity::class.java.getDeclaredField("serverCommunicationDelegate")
            .apply { isAccessible = true }.get(activity) as ServerCommunicationDelegate).baseURL = server.url("/lost").toString()

        // The shadow network is dropped first; the broadcast then makes the registered receiver
        // read it again.
        network(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown(R.id.alert_layout))
        assertTrue(activity.shown(R.id.unlock_button))
        // The queued record carries the history URL that was saved before start.
        assertTrue(prefs("offline_alerts").getString("stored", "")!!.contains("https://acme.tenant.example/home"))

        // One empty 200 reply is queued before the network returns, so the POST sent on reconnect
        // succeeds.
        server.enqueue(MockResponse())
        network(NetworkCapabilities.TRANSPORT_WIFI)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The send runs off the main thread. The queue becomes the empty string only after a 2xx
        // answer, and RulesTest shows it is kept on errors.
        idleUntil { prefs("offline_alerts").getString("stored", null) == "" }
        assertEquals(app.getString(R.string.network_restored), activity.text(R.id.alert_text))
        // No subdomain was saved in this test, so after the restore the app shows login.
        assertTrue(activity.shown(R.id.login_layout))
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        // The queued records travel in a body that begins with messages=.
        assertTrue(sent.body.readUtf8().startsWith("messages="))
        server.shutdown()
    }

    @Test
    fun alertButtonsUnlockAndLeaveForHomeOrNetworkSettings() {
        network(null)
        val activity = start().get()
        // Each alert button also unlocks the activity: unlock_button then starts HOME, and
        // network_button opens the wireless settings.
        activity.bridge.lock()
        activity.findViewById<View>(R.id.unlock_button).performClick()
        assertFalse(activity.locked)
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        activity.bridge.lock()
        activity.findViewById<View>(R.id.network_button).performClick()
        assertFalse(activity.locked)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun backGoesBackInWebViewElseLeaves() {
        val activity = start().get()
        activity.web.setCanGoBack(true)
        // With WebView history, Back goes back one page and the activity stays. Without it, Back
        // falls through to the activity, which then finishes.
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phoneNfcDispatchFollowsResumeAndPauseAndTagIsHandled() {
        // The shadow hardware flag and the NFC system feature are both set, so getDefaultAdapter
        // returns an adapter for the activity to use.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = start()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // Resuming turned on foreground dispatch for this activity.
        assertEquals(controller.get(), adapter.enabledActivity)

        // The id bytes 0x0A and 0xBC print as 0ABC, each byte as two uppercase hex digits.
        val tag = Tag.createMockTag(byteArrayOf(0x0A, 0xBC.toByte()), intArrayOf(), arrayOf(), 0)
        val out = captureOut {
            controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        }
        assertTrue(out, out.contains("0ABC"))

        // Pausing turns the dispatch off again.
        controller.pause()
        assertEquals(controller.get(), adapter.disabledActivity)
    }

    @Test
    fun rotationMovesLogoMargin() {
        val controller = start()
        val margin = { (controller.get().logoIcon.layoutParams as LinearLayout.LayoutParams).bottomMargin }
        // The new Configuration copies the current one and changes only the orientation: landscape
        // sets the logo's bottom margin to 0, and portrait sets it back to 250.
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(0, margin())
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(250, margin())
    }

    @Test
    fun hardKeyboardIsAListedUsbDeviceAndBundleIsPrinted() {
        val activity = start().get()
        // With no USB device listed, there is no hard keyboard.
        assertFalse(activity.isHardKB())
        val reader = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "SYC", "SYC ID&IC USB Reader", "1",
            arrayOf(), "s", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "s"
            })
        // Listing the reader in the shadow UsbManager, with permission granted, is enough for
        // isHardKB to turn true.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(reader, true)
        assertTrue(activity.isHardKB())

        // Each key is written as key => value; between Bundle{ and }Bundle, and a null bundle
        // gives null.
        assertEquals("Bundle{ a => 1; }Bundle", activity.bundle2string(Bundle().apply { putInt("a", 1) }))
        assertNull(activity.bundle2string(null))
    }
}
