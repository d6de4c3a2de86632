package sybedor.com.androidclient.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import delegates.SystemMethodsDelegate
import sybedor.com.androidclient.MainActivity
import sybedor.com.androidclient.R

class WebViewFragment : Fragment() {

    lateinit var asw_view: WebView
    var loginPrefs: SharedPreferences? = null
    var devicePrefs: SharedPreferences? = null
    var systemMethodsDelegate: SystemMethodsDelegate? = null

    val isLocked: Boolean
        get() = devicePrefs?.getBoolean("device_locked", false) ?: false

    /**
     * Declared in the activity's layout, so this runs inside the activity's setContentView:
     * every member above is set when that returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_webview, container, false)
        loginPrefs = requireContext().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        devicePrefs = requireContext().getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        systemMethodsDelegate = SystemMethodsDelegate(this, root)

        asw_view = root.findViewById(R.id.asw_view)
        asw_view.settings.javaScriptEnabled = true
        asw_view.addJavascriptInterface(systemMethodsDelegate!!, "Android")
        asw_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                (activity as? MainActivity)?.processingLayout?.visibility = View.GONE
                // The page last shown goes into the disconnect records.
                loginPrefs?.edit()?.putString("history", url)?.apply()
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame != true) return
                // The saved address does not serve the web app: forget it and offer login again.
                loginPrefs?.edit()?.remove("subdomain")?.putString("invalid_subdomain", "invalid_subdomain")?.apply()
                (activity as? MainActivity)?.run {
                    processingLayout.visibility = View.GONE
                    webviewLayout.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                }
            }
        }
        return root
    }

    fun checkBeforeLoading() {
        asw_view.loadUrl(systemMethodsDelegate!!.getSubdomain())
    }

    /**
     * Goes back in the WebView when it can. False leaves Back to the activity.
     */
    fun canGoBack(): Boolean {
        if (!asw_view.canGoBack()) return false
        asw_view.goBack()
        return true
    }

    fun onNetworkRestored() {
        asw_view.reload()
    }
}
