/*
 * Exposes methods that the page in the fragment's WebView can call through the JavaScript bridge,
 * and turns each call into an Android action. The actions cover the keyboard and input method
 * picker, keys in the fragment's loginPrefs and devicePrefs, system settings and the home screen,
 * the WebView cache and an NFC dialog. Construction builds the NFCDelegate from the root view, and
 * NFC calls are handed to it on the UI thread. Each call looks up the fragment's activity and
 * preferences when it runs, so calls after detachment mostly do nothing.
 */
package delegates

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout

import sybedor.com.androidclient.Component
import sybedor.com.androidclient.R
import sybedor.com.androidclient.fragments.WebViewFragment

/**
 * Keeps the fragment rather than its activity, because the activity can change or become null over
 * the fragment's life.
 */
class SystemMethodsDelegate(val fragment: WebViewFragment, root: View) {
    var nfcDelegate: NFCDelegate? = null
    init {
        // The root view must contain nfc_layout as a FrameLayout, or this throws during
        // construction.
        val nfcLayout = root.findViewById<FrameLayout>(R.id.nfc_layout)
        nfcDelegate = NFCDelegate(nfcLayout, this)
    }
    @JavascriptInterface
    fun hideKeyboard() {
        // Does nothing once the fragment is detached, as when the delayed call comes after it.
        val imm: InputMethodManager =
            fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                ?: return
        imm.hideSoftInputFromWindow(fragment.view?.windowToken, 0)
    }
    @JavascriptInterface
    fun showKeyboard() {
        // toggleSoftInput switches the keyboard's state, so a call while the keyboard is already
        // up hides it.
        val imm: InputMethodManager =
            fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
    @JavascriptInterface
    fun showNFCDialog(showEditText: Boolean) {
        // Bridge calls arrive off the UI thread.
        fragment.activity?.runOnUiThread { nfcDelegate?.showNFCDialog(showEditText) }
    }
    @JavascriptInterface
    fun getUuid(): String? {
        // ANDROID_ID is an identifier kept by the system, which stays the same across app
        // restarts.
        return Settings.Secure.getString(
            fragment.activity?.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
    @JavascriptInterface
    fun getSubdomain(): String {
        // Returns "DEFAULT" until saveSubdomain stores a value, and again after clearSubdomain
        // removes it.
        return fragment.loginPrefs?.getString("subdomain", "DEFAULT")!!
    }
    @JavascriptInterface
    fun saveSubdomain(subdomain: String) {
        println("saveed $subdomain")
        // Uses the same key that getSubdomain reads, and apply writes it in the background while
        // the in-memory value updates at once.
        fragment.loginPrefs?.edit()?.putString("subdomain", subdomain)?.apply()
    }

    @JavascriptInterface
    fun photoTaken(b: Boolean) {
        fragment.loginPrefs?.edit()?.putBoolean("PHOTO_TAKEN", b)?.apply()
    }
    @JavascriptInterface
    fun clearSubdomain() {
        fragment.loginPrefs?.edit()?.remove("subdomain")?.apply()
    }
    @JavascriptInterface
    fun clearHistory() {
        fragment.loginPrefs?.edit()?.remove("history")?.apply()
    }
    @JavascriptInterface
    fun openNetworkSettings() {
        val i = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        fragment.activity?.startActivity(i)
    }

    @JavascriptInterface
    fun lock() {
        // This flag lives in devicePrefs, unlike the login keys above, and unlock stores false
        // instead of removing it.
        fragment.devicePrefs?.edit()?.putBoolean("device_locked", true)?.apply()
    }

    @JavascriptInterface
    fun unlock() {
        fragment.devicePrefs?.edit()?.putBoolean("device_locked", false)?.apply()
    }

    @JavascriptInterface
    fun clearCache() {
        // WebView methods must run on the UI thread, and passing true also deletes the cached
        // files on disk.
        fragment.activity?.runOnUiThread { fragment.asw_view.clearCache(true) }
    }

    @JavascriptInterface
    fun showInputMethods() {
        val imm: InputMethodManager =
            fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                ?: return
        // The picker lists the enabled keyboards, and nothing is shown if the activity is already
        // gone.
        return imm.showInputMethodPicker()
    }
    @JavascriptInterface
    fun isDarkModeEnabled(): Boolean {
        // Masks uiMode down to its night bits. A value of UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED, or a null configuration, falls through to false.
        val nightMode =
            fragment.resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        when (nightMode) {
            Configuration.UI_MODE_NIGHT_YES -> return true
        }
        return false
    }
    @JavascriptInterface
    fun resetDefault() {
        val packageManager: PackageManager? = fragment.activity?.packageManager
        val componentName: ComponentName? =
            fragment.activity?.let { ComponentName(it, Component::class.java) }
        // Enable the component while the home intent is launched, then return it to its default state
        if (componentName != null && packageManager != null) {
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        // Builds the intent that the system sends when the Home button is pressed.
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_DEFAULT)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        fragment.activity?.startActivity(startMain)
        // Runs right after startActivity returns, which only queues the launch, so the component
        // goes back to its default state straight away.
        if (componentName != null && packageManager != null) {
            packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
