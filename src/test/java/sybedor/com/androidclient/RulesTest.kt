/*
 * Pins down the rules that the MainActivity tests rest on. It covers which HTTP answers pass the
 * subdomain check, and how the offline queue in offline_alerts grows and when it is kept. It also
 * checks which transports the connectivity receiver counts as online, and which preference change
 * acts on the lock. It reuses the file-level helpers from MainActivityTest.
 */
package sybedor.com.androidclient

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pribevio.android.broadcast_receivers.ConnectivityReceiver
import delegates.ServerCommunicationDelegate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    init { network(NetworkCapabilities.TRANSPORT_WIFI) }

    @Test
    fun checkSubdomainEnablesLoginOnlyOn200AndShowsErrorInVisibleTab() {
        val activity = start().get()
        val server = MockWebServer()
        server.start()
        val url = server.url("/").toString()

        // Only a 200 enables login; a 404 with the same body shows the cloud error and leaves
        // login off.
        server.enqueue(MockResponse().setBody("{}"))
        activity.checkSubdomain(url)
        idleUntil { activity.loginButton.isEnabled }

        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        activity.checkSubdomain(url)
        idleUntil { activity.text(R.id.cloud_error_textview) == "Wrong suddomain" }
        assertFalse(activity.loginButton.isEnabled)

        // With the URL tab showing, a failure goes to the URL error text and the cloud error stays
        // empty. The shut server yields a failed call rather than an HTTP status.
        activity.urlButton.performClick()
        server.shutdown()
        activity.checkSubdomain(url)
        idleUntil { activity.text(R.id.url_error_textview) == "Wrong IP or URL" }
        assertEquals("", activity.text(R.id.cloud_error_textview))

        activity.cloudButton.performClick()
        // A host name with a space fails at once, with no waiting and no call made.
        activity.checkSubdomain("https://bad name.tenant.example")
        assertEquals("Wrong suddomain", activity.text(R.id.cloud_error_textview))
    }

    @Test
    fun offlineQueueNeedsHistoryAppendsAndIsKeptUntil2xx() {
        val delegate = ServerCommunicationDelegate(app)
        // Without history there is nothing to record, so this first disconnect stores nothing.
        delegate.onNetworkDisconnect()
        assertEquals("", prefs("offline_alerts").getString("stored", ""))

        prefs("login_prefs").edit().putString("history", "https://acme.tenant.example/home").commit()
        delegate.onNetworkDisconnect()
        delegate.onNetworkDisconnect()
        val stored = prefs("offline_alerts").getString("stored", "")!!
        // Each disconnect appends one record, so two calls give two milliSeconds fields.
        assertEquals(2, Regex("milliSeconds").findAll(stored).count())

        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        delegate.baseURL = server.url("/lost").toString()
        // A 500 answer keeps the queue exactly as it was.
        runBlocking { delegate.onNetworkBackOnline() }
        assertEquals(stored, prefs("offline_alerts").getString("stored", ""))

        server.shutdown()
        // A refused connection keeps the queue unchanged as well.
        runBlocking { delegate.onNetworkBackOnline() }
        assertEquals(stored, prefs("offline_alerts").getString("stored", ""))
    }

    @Test
    fun restoredBannerOnlyWhenAlertShows() {
        val activity = start().get()
        // Reporting a restore while no alert is shown changes nothing: the alert stays hidden and
        // its text stays empty.
        activity.onNetworkConnectionChanged(true)
        assertFalse(activity.shown(R.id.alert_layout))
        assertEquals("", activity.text(R.id.alert_text))
    }

    @Test
    fun receiverCountsWifiCellularAndEthernetOnly() {
        var connected: Boolean? = null
        val listener = object : ConnectivityReceiver.ConnectivityReceiverListener {
            override fun onNetworkConnected() {}
            override fun onNetworkConnectionChanged(isConnected: Boolean) { connected = isConnected }
        }
        val receiver = ConnectivityReceiver(listener)
        // Wi-Fi, cellular and ethernet count as connected, while Bluetooth and no network do not;
        // the null key makes network() clear the active network.
        val expected = mapOf(NetworkCapabilities.TRANSPORT_WIFI to true, NetworkCapabilities.TRANSPORT_CELLULAR to true,
            NetworkCapabilities.TRANSPORT_ETHERNET to true, NetworkCapabilities.TRANSPORT_BLUETOOTH to false, null to false)
        for ((transport, isConnected) in expected) {
            network(transport)
            receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            assertEquals("transport $transport", isConnected, connected)
        }
    }

    @Test
    fun onlyDeviceLockedPreferenceActs() {
        val activity = start().get()
        // Writing device_locked to the preferences locks the running activity without any bridge
        // call.
        prefs("device_prefs").edit().putBoolean("device_locked", true).commit()
        assertTrue(activity.locked)
        activity.window.decorView.systemUiVisibility = 0
        // A change to any other key leaves the bars as they were.
        prefs("device_prefs").edit().putBoolean("other", true).commit()
        assertEquals(0, activity.uiFlags and HIDDEN)
    }
}
