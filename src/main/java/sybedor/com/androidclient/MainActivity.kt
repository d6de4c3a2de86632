/*
 * Hosts the login and web view screen: the user picks a server either as a cloud subdomain or as a
 * protocol plus custom URL, the cloud entry is checked over HTTP after a typing pause, and login
 * stores the chosen address through the web view fragment's delegate before showing the web view.
 * onCreate binds the views, listeners and NFC; onResume and onPause register and unregister the
 * connectivity receiver, the preference listener and NFC foreground dispatch as a pair. The
 * "device_locked" value in device_prefs drives the `locked` field, which keeps the system bars
 * hidden and blocks back. At start and on reconnect, the "subdomain" value in login_prefs decides
 * whether the web view or the login form is shown.
 */
package sybedor.com.androidclient

import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pribevio.android.broadcast_receivers.ConnectivityReceiver
import delegates.AlertDelegate
import delegates.ServerCommunicationDelegate
import sybedor.com.androidclient.fragments.WebViewFragment
import http.CheckSubdomainResponse
import http.HttpService
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import tools.Common

/**
 * Acts as its own connectivity and preference listener: the receiver is built with this activity,
 * and devicePrefs registers it in onResume.
 */
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onCreate from the layout fragment; alertDelegate reads its
     * systemMethodsDelegate, so alertDelegate must not be touched before that assignment.
     */
    lateinit var webViewFragment : WebViewFragment
    var common: Common? = null

    lateinit var logoIcon : ImageView
    lateinit var alertCardView : CardView
    lateinit var alertText : TextView
    lateinit var alertIcon : ImageView
    lateinit var loginLayout : LinearLayout
    lateinit var processingLayout : LinearLayout
    lateinit var cloudLayout : LinearLayout
    lateinit var errorLayout : LinearLayout
    lateinit var cloudErrorLayout : LinearLayout
    lateinit var urlErrorLayout : LinearLayout
    lateinit var urlLayout : LinearLayout
    lateinit var customurlEdittext : EditText
    lateinit var cloudEdittext : EditText
    lateinit var loginButton : Button
    lateinit var cloudButton : Button
    lateinit var urlButton : Button
    lateinit var alertLayout : FrameLayout
    lateinit var returnToLoginButton : Button
    lateinit var webviewLayout : FrameLayout
    lateinit var urlSpinner : Spinner
    lateinit var urlerrorTextview : TextView
    lateinit var clouderrorTextview : TextView
    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not ready while
     * fields are initialised; holds "device_locked".
     */
    val devicePrefs: SharedPreferences by lazy { getSharedPreferences("device_prefs", Context.MODE_PRIVATE) }
    /**
     * USB product names that isHardKB matches exactly against each attached device's productName.
     */
    val devices = listOf("HR3200_V2.1 USB HID Keyboard", "SYC ID&IC USB Reader")

    /**
     * Result of the last subdomain check, set on the UI thread by checkSubdomain and cleared when
     * text is deleted; the cloud button enables login from it.
     */
    var isSubdomainValid : Boolean = false
    /**
     * Mirrors "device_locked" and is only changed in onSharedPreferenceChanged; while true, touch,
     * focus and visibility callbacks re-hide the system bars.
     */
    var locked = false

    // Callbacks

    private val connectivityReceiver : ConnectivityReceiver by lazy {
        // Created on first use, which is the registerReceiver call in onResume.
        ConnectivityReceiver(this)
    }

    /**
     * Lazy because it needs the alert views and the fragment bound in onCreate; its first use
     * comes after those bindings, either in onCreate or in a network callback.
     */
    private val alertDelegate : AlertDelegate by lazy {
        AlertDelegate(alertCardView, alertText, alertIcon, alertLayout, webViewFragment.systemMethodsDelegate)
    }

    /**
     * Built at the start of onCreate, before the offline branch that calls onNetworkDisconnect.
     */
    private var serverCommunicationDelegate: ServerCommunicationDelegate? = null

    // End Callbacks

    // NFC
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Targets this same activity with SINGLE_TOP, so a scan delivers to onNewIntent of the running
     * instance instead of starting a new one.
     */
    private var nfcPendingIntent: PendingIntent? = null

    /**
     * Holds "subdomain", which is "DEFAULT" when nothing is saved, and "invalid_subdomain".
     */
    var loginPrefs: SharedPreferences? = null

    // Coroutines
    val completableJob : CompletableJob = Job()
    /**
     * Runs on the IO dispatcher under completableJob, so cancelling that job cancels every
     * coroutine started in this scope.
     */
    val coroutineScope : CoroutineScope = CoroutineScope( Dispatchers.IO + completableJob )


    // End Coroutines

    companion object {
        var BaseUrl = "http://api.openweathermap.org/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serverCommunicationDelegate = ServerCommunicationDelegate(this)

        // Written before onResume registers the preference listener, so this write triggers no
        // callback; `locked` keeps its default false, and a lock left from an earlier run is
        // cleared.
        devicePrefs.edit().putBoolean("device_locked", false).apply()

        loginPrefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

        // Asks for all three permissions together if any one of them is missing.
        checkCameraPermissions()
        setContentView(R.layout.activity_main)

        // Returns false so the touch still reaches the views beneath the cover; while locked, each
        // touch re-applies immersive mode.
        findViewById<View>(R.id.cover).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if(locked)
                    hideSystemUI()
                return false
            }
        })

        // Hide the system bars again whenever they show up while the device is locked.
        // With non-sticky immersive mode, a swipe reveals the bars and clears the hide flags. This
        // listener puts them back while locked.
        window.decorView.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener{
            override fun onSystemUiVisibilityChange(visibility: Int) {
                if(locked) {
                    hideSystemUI()
                }
            }

        })

        /*=============== NFC SETUP SECTION ===============*/
        common = Common(this)

        // Get the default NFC Adapter, required for interaction with the NFC hardware
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // The adapter is null on devices without NFC, and Common receives it as is.
        common?.setNfcAdapter(nfcAdapter)

        // Print the NFC availability and status information to the console
        logMessage("NFC supported", (nfcAdapter != null).toString())
        // With no adapter, the safe call yields null and its toString gives "null".
        logMessage("NFC enabled", nfcAdapter?.isEnabled.toString())

        // Initialize the pendingIntent. This is what will trigger when you scan to the back of the phone
        nfcPendingIntent = PendingIntent.getActivity(this, 0, Intent(this, this.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)

        /*=============== END NFC SETUP SECTION ===============*/

        alertCardView = findViewById(R.id.alert_cardview)
        alertText = findViewById(R.id.alert_text)
        alertIcon = findViewById(R.id.alert_icon)
        logoIcon = findViewById(R.id.logo_image)
        alertLayout = findViewById(R.id.alert_layout)
        webviewLayout = findViewById(R.id.webview_layout)
        loginLayout = findViewById(R.id.login_layout)
        processingLayout = findViewById(R.id.processing_layout)
        cloudLayout = findViewById(R.id.cloud_linearlayout)
        errorLayout = findViewById(R.id.error_layout)
        cloudErrorLayout = findViewById(R.id.cloud_error_layout)
        urlErrorLayout = findViewById(R.id.url_error_layout)
        urlLayout = findViewById(R.id.url_linearlayout)
        customurlEdittext = findViewById(R.id.customurl_edittext)
        cloudEdittext = findViewById(R.id.cloud_edittext)
        loginButton = findViewById(R.id.login_button)
        cloudButton = findViewById(R.id.cloud_button)
        urlButton = findViewById(R.id.url_button)
        urlSpinner = findViewById(R.id.url_spinner)
        urlerrorTextview = findViewById(R.id.url_error_textview)
        clouderrorTextview = findViewById(R.id.cloud_error_textview)
        returnToLoginButton = findViewById(R.id.return_to_login_button)

        val protocols = arrayOf<String>("http://","https://")
        urlSpinner.setAdapter(ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,protocols))

        // The cast throws if the layout fragment is not a WebViewFragment.
        webViewFragment = supportFragmentManager.findFragmentById(R.id.webview_fragment) as WebViewFragment

        // Cloud mode: login is enabled only when the last check passed and the field is not blank.
        cloudButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                clouderrorTextview.text = ""
                urlerrorTextview.text = ""

                urlButton.setBackgroundResource(R.drawable.url_default)
                cloudButton.setBackgroundResource(R.drawable.cloud_selected)

                cloudEdittext.isEnabled = true

                if(cloudLayout.visibility == View.GONE) {
                    cloudLayout.visibility = View.VISIBLE
                    urlLayout.visibility = View.GONE
                }

                // A stale true from an earlier check still enables login here; the blank test
                // below then overrides it for an empty field.
                loginButton.isEnabled = isSubdomainValid

                if(cloudEdittext.getText().toString().isBlank()){
                    loginButton.isEnabled = false
                }
            }
        })

        // URL mode enables login for any non-empty text, with no server check.
        urlButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                clouderrorTextview.text = ""
                urlerrorTextview.text = ""

                cloudButton.setBackgroundResource(R.drawable.cloud_default)
                urlButton.setBackgroundResource(R.drawable.url_selected)

                customurlEdittext.isEnabled = true

                if (urlLayout.visibility == View.GONE) {
                    urlLayout.visibility = View.VISIBLE
                    cloudLayout.visibility = View.GONE
                }

                loginButton.isEnabled = customurlEdittext.text.toString().length > 0

            }
        })

        // Debounces the cloud field so that one server check runs per pause in typing.
        cloudEdittext.addTextChangedListener(object : TextWatcher{
            private var timer: Timer = Timer()
            private val DELAY: Long = 300 // in ms
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A count of 0 means the edit inserted nothing (a deletion), so login is disabled
                // at once until the next check passes.
                if(count == 0){
                    isSubdomainValid = false
                    loginButton.isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Each edit cancels the pending task and starts a new Timer, because a cancelled Timer
            // cannot schedule again. Typing "abc" quickly schedules three tasks, cancels the first
            // two, and checks "abc" once, 300 ms after the last key.
            override fun afterTextChanged(s: Editable?) {
                timer.cancel()
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    // Runs on the Timer's own thread; checkSubdomain does its UI changes through
                    // runOnUiThread.
                    override fun run() {
                        val subdomain = cloudEdittext.text.toString()

                        // A blank field sends no request; login was already disabled by the
                        // deletion in onTextChanged.
                        if(!subdomain.isBlank()) checkSubdomain("https://$subdomain.tenant.example")

                    }
                }, DELAY)
            }

        })

        // Same debounce as the cloud field, but it only tests for blank text and makes no network
        // call.
        customurlEdittext.addTextChangedListener(object : TextWatcher{
            private var timer: Timer = Timer()
            private val DELAY: Long = 300 // in ms

            override fun afterTextChanged(s: Editable?) {
                timer.cancel()
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val selectedItem = urlSpinner.selectedItem.toString()

                        if(!customurlEdittext.text.toString().isBlank()) {
                            // The task runs on the Timer thread, so the view updates go through
                            // runOnUiThread.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    clouderrorTextview.text = ""
                                    urlerrorTextview.text = ""
                                    loginButton.isEnabled = true
                                }
                            })
                        }
                        else runOnUiThread(object : Runnable {
                            override fun run() {
                                loginButton.isEnabled = false
                            }
                        })

                    }
                }, DELAY)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Clears the saved subdomain and the web history through the fragment's delegate, then
        // shows the login form in place of the error.
        returnToLoginButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                webViewFragment.systemMethodsDelegate?.clearSubdomain()
                webViewFragment.systemMethodsDelegate?.clearHistory()
                errorLayout.visibility = View.GONE
                loginLayout.visibility = View.VISIBLE
            }
        })

        // The mode is read from urlLayout visibility; the address is saved before
        // checkBeforeLoading, which runs after the save.
        loginButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                processingLayout.visibility = View.VISIBLE
                val subdomain = if(urlLayout.visibility == View.GONE) "https://${cloudEdittext.text.toString()}.tenant.example" else "${urlSpinner.selectedItem}${customurlEdittext.text.toString()}"
                webViewFragment.systemMethodsDelegate?.saveSubdomain(subdomain)
                loginLayout.visibility = View.GONE
                webviewLayout.visibility = View.VISIBLE
                webViewFragment.checkBeforeLoading()
            }
        })

        // Offline: shows the alert and tells the server delegate; the screen is re-routed later by
        // onNetworkConnectionChanged.
        if (!isInternetAvailable(this)){
            alertDelegate.showAlert()
            serverCommunicationDelegate?.onNetworkDisconnect()
        }
        else{
            // loginPrefs was assigned earlier in onCreate and the default is non-null, so the !!
            // does not throw here; "DEFAULT" means no server was saved.
            val subdomain = loginPrefs?.getString("subdomain", "DEFAULT")!!

            Log.e("subdomain: ", subdomain)

            if (subdomain != "DEFAULT") {
                webviewLayout.visibility = View.VISIBLE
                webViewFragment.checkBeforeLoading()
            }
            else loginLayout.visibility = View.VISIBLE
        }

    }

    /**
     * setMargins takes pixels: 250 at the bottom in portrait, 0 in landscape. The cast requires
     * the logo's parent to be a LinearLayout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            val params = logoIcon.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0,0,0,0)
            logoIcon.layoutParams = params
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            val params = logoIcon.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0,0,0,250)
            logoIcon.layoutParams = params
        }
    }


    /**
     * Checks a candidate server URL and updates the error text and login button. All three
     * outcomes (a 200 reply, any other reply or failure, and a malformed URL) end in
     * runOnUiThread, so the method may be called from the Timer thread.
     */
    internal fun checkSubdomain(url : String){
        Log.e("url", url)

        try {
            // A new Retrofit instance is built with the checked URL as its base; baseUrl throws
            // IllegalArgumentException for a malformed URL, which the catch below handles.
            val retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

            val service = retrofit.create(HttpService::class.java)
            // enqueue returns at once; the callback runs later when the request finishes.
            service.checkSubdomain(url).enqueue(object : Callback<CheckSubdomainResponse>{
                override fun onResponse(call: Call<CheckSubdomainResponse>, response: Response<CheckSubdomainResponse>) {
                    // Only an exact 200 counts as valid, so other 2xx codes such as 204 show the
                    // error.
                    if (response.code() == 200) {
                        Log.e("check subdomain", response.body().toString())

                        runOnUiThread(object : Runnable{
                            override fun run() {
                                isSubdomainValid = true
                                clouderrorTextview.text = ""
                                urlerrorTextview.text = ""
                                loginButton.isEnabled = true
                            }
                        })

                    }
                    else {
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                isSubdomainValid = false
                                // The error goes to whichever mode layout is visible, and the
                                // other mode's error is cleared.
                                if(cloudLayout.visibility == View.VISIBLE){
                                    cloudErrorLayout.visibility = View.VISIBLE
                                    urlErrorLayout.visibility = View.GONE
                                    urlerrorTextview.text = ""
                                    clouderrorTextview.text = "Wrong suddomain"

                                }
                                if(urlLayout.visibility == View.VISIBLE){
                                    urlErrorLayout.visibility = View.VISIBLE
                                    cloudErrorLayout.visibility = View.GONE
                                    clouderrorTextview.text = ""
                                    urlerrorTextview.text = "Wrong IP or URL"
                                }
                                loginButton.isEnabled = false
                            }
                        })
                    }
                }

                // Connection errors and body parsing failures end in the same error state as a
                // non-200 reply.
                override fun onFailure(call: Call<CheckSubdomainResponse>, t: Throwable) {
                    Log.e("retrofit failure", t.toString())
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            isSubdomainValid = false
                            if(cloudLayout.visibility == View.VISIBLE){
                                cloudErrorLayout.visibility = View.VISIBLE
                                urlErrorLayout.visibility = View.GONE
                                urlerrorTextview.text = ""
                                clouderrorTextview.text = "Wrong suddomain"
                            }
                            if(urlLayout.visibility == View.VISIBLE){
                                cloudErrorLayout.visibility = View.GONE
                                urlErrorLayout.visibility = View.VISIBLE
                                clouderrorTextview.text = ""
                                urlerrorTextview.text = "Wrong IP or URL"
                            }
                            loginButton.isEnabled = false
                        }
                    })
                }

            })
        } catch (e: IllegalArgumentException) {
            // Reached when Retrofit rejects the URL before any request is sent; it sets the same
            // error state as the callbacks.
            Log.e("exception", e.toString())
            runOnUiThread(object : Runnable{
                override fun run() {
                    isSubdomainValid = false
                    if(cloudLayout.visibility == View.VISIBLE){
                        cloudErrorLayout.visibility = View.VISIBLE
                        urlErrorLayout.visibility = View.GONE
                        urlerrorTextview.text = ""
                        clouderrorTextview.text = "Wrong suddomain"
                    }
                    if(urlLayout.visibility == View.VISIBLE){
                        cloudErrorLayout.visibility = View.GONE
                        urlErrorLayout.visibility = View.VISIBLE
                        clouderrorTextview.text = ""
                        urlerrorTextview.text = "Wrong IP or URL"
                    }
                    loginButton.isEnabled = false
                }
            })
        }

    }

    fun checkCameraPermissions(){
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val audioRecordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val externalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if(cameraPermission != PackageManager.PERMISSION_GRANTED || audioRecordPermission != PackageManager.PERMISSION_GRANTED || externalStoragePermission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE), 21)
        }
    }

    /**
     * Returns true on the first attached USB device whose product name is in devices; a null
     * productName never matches, and an empty device list gives false.
     */
    fun isHardKB(): Boolean {
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = manager.deviceList.values
        for (device in deviceList) {
            if (devices.contains(device.productName)) {
                return true
            }
        }

        return false
    }

    /**
     * Re-hides the bars when focus returns while locked, for example after a dialog or the
     * notification shade closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(locked)
            hideSystemUI()
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Keeps the LAYOUT_* flags and drops only the hide flags, so content keeps its full-screen
     * layout while the bars show over it.
     */
    private fun showSystemUI() {
        // show system bars and status bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * While unlocked, the activity handles back only when webViewFragment.canGoBack() returns
     * false.
     */
    override fun onBackPressed() {
        if(!locked) { // Prevent back from being pressed if the device is locked
            if(!webViewFragment.canGoBack()) super.onBackPressed()
        }
    }

    /**
     * Online: hides the alert and re-routes the screen in the same way as onCreate does; offline:
     * shows the alert and notifies the server delegate.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        Log.e("onNetworkConneChanged", "isConnected" + isConnected)
        if (isConnected) {
            alertDelegate.hideAlert()
            // MainScope runs on the main dispatcher, so the view changes inside the coroutine are
            // made on the UI thread.
            MainScope().launch {
                serverCommunicationDelegate?.onNetworkBackOnline()

                val subdomain = loginPrefs?.getString("subdomain", "DEFAULT")!!
                Log.e("subdomaionnetrkchanged", subdomain)
                if (subdomain != "DEFAULT") {
                    webviewLayout.visibility = View.VISIBLE
                    webViewFragment.checkBeforeLoading()
                }
                else{
                    // When "invalid_subdomain" holds its marker value, the error layout is hidden
                    // before the login form is shown.
                    if(loginPrefs?.getString("invalid_subdomain", "") == "invalid_subdomain") errorLayout.visibility = View.GONE
                    loginLayout.visibility = View.VISIBLE
                }
            }


        } else {
            alertDelegate.showAlert()
            serverCommunicationDelegate?.onNetworkDisconnect()
        }
    }

    /**
     * Passes the restored network on to the fragment.
     */
    override fun onNetworkConnected() {
        webViewFragment.onNetworkRestored()

    }

    /**
     * Undoes the registrations from onResume, in the same order.
     */
    override fun onPause() {
        super.onPause()

        devicePrefs.unregisterOnSharedPreferenceChangeListener(this)

        nfcAdapter?.disableForegroundDispatch(this)

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; any exception here is ignored.
            unregisterReceiver(connectivityReceiver)
        } catch (e : Exception) {}

        // While the fragment reports itself locked, the task is moved back to the front as the
        // activity leaves the foreground.
        if(webViewFragment.isLocked){
            val am = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.moveTaskToFront(taskId, 0)
        }
    }

    /**
     * With SINGLE_TOP and foreground dispatch, NFC scans arrive here; a null intent is only
     * logged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)


        logMessage("NFC Found intent in onNewIntent", intent?.action.toString())
        if (intent != null) processIntent(intent)
    }

    /**
     * Each registration here is paired with an unregistration in onPause.
     */
    override fun onResume() {
        super.onResume()
        devicePrefs.registerOnSharedPreferenceChangeListener(this)
        common?.enableNfcForegroundDispatch(this)
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Only logs each record: records that toUri can read as a URI log that URI, others log their
     * raw payload bytes.
     */
    private fun processNdefMessages(ndefMessages: List<NdefMessage>) {
        for (message in ndefMessages) {
            if (message != null) {
                logMessage("NFC Message", message.toString())
                logMessage("NFC Records", message.records.size.toString())

                for (record in message.records) {
                    // example code to process the NDEF records
                    if (record.toUri() != null) {
                        logMessage("NFC - URI", record.toUri().toString())
                    } else {
                        logMessage("NFC - Contents", Arrays.toString(record.payload))
                    }
                }
            }
        }
    }


    /**
     * Counts a network as available only if its transport is Wi-Fi, cellular or Ethernet; on M and
     * above it uses capabilities, and below that the older network type.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            when(networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> return true
                ConnectivityManager.TYPE_MOBILE -> return true
                ConnectivityManager.TYPE_ETHERNET -> return true
                else -> return false
            }
        }
    }

    /**
     * Hands the intent to Common as a new tag.
     */
    private fun processIntent(checkIntent: Intent) {
        // if the activity received an NFC callback, treat the intent as a NEW TAG
        common?.treatAsNewTag(checkIntent, this)
    }

    /**
     * Writes to standard output, not to the Android log.
     */
    private fun logMessage(header: String, message: String) {
        println("$header : $message")
    }

    /**
     * Builds one line from all keys and values: a bundle with a=1 gives "Bundle{ a => 1; }Bundle",
     * an empty bundle gives "Bundle{ }Bundle", and null gives null.
     */
    fun bundle2string(bundle: Bundle?): String? {
        if (bundle == null) {
            return null
        }
        var string = "Bundle{"
        for (key in bundle.keySet()) {
            string += " " + key + " => " + bundle[key] + ";"
        }
        string += " }Bundle"
        return string
    }

    /**
     * Only "device_locked" is handled; other keys are ignored. The new value sets `locked` and
     * then hides or shows the system bars.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        print("S")
        when (key) {
            "device_locked" -> {
                locked = sharedPreferences.getBoolean("device_locked", false)
                if(locked){
                    // code to lock the device
                    hideSystemUI()
                }else {
                    // code to unlock the device
                    showSystemUI()
                }
            }
        }
    }
    /**
     * Enables the component, starts a HOME intent as a new task, then returns the component to its
     * manifest default. DONT_KILL_APP keeps the app running through both setting changes.
     */
    fun resetDefault() {
        val pm = packageManager
        val componentName = ComponentName(this, Component::class.java)
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        val selector = Intent(Intent.ACTION_MAIN)
        selector.addCategory(Intent.CATEGORY_HOME)
        selector.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(selector)
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
    }

}
