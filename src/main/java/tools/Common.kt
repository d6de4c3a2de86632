package tools

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag

class Common(val context: Context) {
    private var nfcAdapter: NfcAdapter? = null

    fun setNfcAdapter(nfcAdapter: NfcAdapter?) {
        this.nfcAdapter = nfcAdapter
    }

    /**
     * Sends every tag seen while the activity is in front back to it through onNewIntent.
     */
    fun enableNfcForegroundDispatch(activity: Activity) {
        val adapter = nfcAdapter ?: return
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null, null)
    }

    /**
     * An intent without a tag changes nothing.
     */
    fun treatAsNewTag(intent: Intent, context: Context) {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        println("NFC Tag id : " + tag.id.joinToString("") { "%02X".format(it) })
    }
}
