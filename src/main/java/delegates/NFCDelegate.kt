/*
 * Runs a dialog that reads a tag code typed into a text field, acting as that field's TextWatcher.
 * showNFCDialog shows or covers the field, clears it, attaches itself as the watcher, shows the
 * root and focuses the field. One second later it asks the optional SystemMethodsDelegate to hide
 * the keyboard. Each edit reaches afterTextChanged, which closes the dialog once ten characters
 * are present.
 */
package delegates

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import sybedor.com.androidclient.R

class NFCDelegate(private val root: FrameLayout, private val systemMethodsDelegate: SystemMethodsDelegate?) :
    TextWatcher {

    private var NFCInput: EditText? = root.findViewById(R.id.nfc_code)

    private var secretCover: View? = root.findViewById(R.id.secret_cover)


    fun showNFCDialog(showEditText: Boolean) {
        if (showEditText) {
            secretCover?.visibility = View.GONE
        } else {
            secretCover?.visibility = View.VISIBLE
        }
        // The field is cleared before the listener is added, so clearing does not trigger
        // afterTextChanged. A dialog shown again keeps a single listener.
        NFCInput?.removeTextChangedListener(this)
        NFCInput?.setText("")
        NFCInput?.addTextChangedListener(this)
        root.visibility = View.VISIBLE
        NFCInput?.requestFocus()
        // A no-argument Handler binds to the calling thread's looper, so showNFCDialog must run on
        // a looper thread such as the main one.
        val mHandler = Handler()
        mHandler.postDelayed({
            systemMethodsDelegate?.hideKeyboard()
        }, 1000L)
    }

    fun hideNFCDialog() {
        NFCInput?.removeTextChangedListener(this)
        NFCInput?.setText("")
        root.visibility = View.GONE
    }

    override fun afterTextChanged(text: Editable?) {
        // A complete tag code is the first 10 characters without line breaks
        val code = text.toString().trim().replace("\n", "").replace("\r", "")
        // Input shorter than 10 characters keeps the dialog open; with 12 characters, only the
        // first 10 are kept.
        if (code.length >= 10) {
            val nfc = code.substring(0, 10)
            println("nfc is $nfc and length is ${nfc.length}")
            hideNFCDialog()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
