/*
 * Shows and hides a no-network banner made of a full-size layout with a card inside it. showAlert
 * sets the alert colour, text and no-Wi-Fi icon, then fades in the layout and, after a delay, the
 * card. hideAlert acts only while the layout is visible: it switches to the restored colour, text
 * and icon and starts the fade-out, whose listener sets both views to GONE when it ends. The
 * layout's two buttons forward to the optional SystemMethodsDelegate and do nothing when it is
 * null.
 */
package delegates

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import sybedor.com.androidclient.R

class AlertDelegate(
    val alertCardview: CardView,
    val alertText: TextView,
    val alertIcon: ImageView,
    val alertLayout: FrameLayout,
    val systemMethodsDelegate: SystemMethodsDelegate?
) {

    /**
     * The three animations are built once here and reused for every show and hide.
     */
    var fadeIn: Animation
    var cardFadeIn: Animation
    var fadeOut: Animation

    init {

        alertLayout.findViewById<Button>(R.id.unlock_button)
            .setOnClickListener { unlock() }
        alertLayout.findViewById<Button>(R.id.network_button)
            .setOnClickListener { showNetwork() }

        fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 300L
        fadeIn.start()

        cardFadeIn = AlphaAnimation(0.0f, 1.0f)
        cardFadeIn.duration = 300L
        // The 300 ms offset makes the card start fading in just as the layout's 300 ms fade ends,
        // so the card appears between 300 and 600 ms.
        cardFadeIn.startOffset = 300L
        cardFadeIn.start()

        fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 300L
        // The 1500 ms offset keeps the restored message fully shown for 1.5 s, and the banner is
        // gone at 1.8 s.
        fadeOut.startOffset = 1500L

        // Hide the alert once the fade-out has finished
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            // Visibility changes only here, so the layout stays VISIBLE until the fade-out ends,
            // and a second hideAlert before then restarts the fade.
            override fun onAnimationEnd(animation: Animation?) {
                alertCardview.visibility = View.GONE
                alertLayout.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
    }

    fun showNetwork() {
        systemMethodsDelegate?.unlock()
        systemMethodsDelegate?.openNetworkSettings()
    }

    fun unlock() {
        systemMethodsDelegate?.unlock()
        systemMethodsDelegate?.resetDefault()
    }

    fun showAlert() {
        alertCardview.setCardBackgroundColor(
            ContextCompat.getColor(
                alertCardview.context,
                R.color.alert
            )
        )
        alertText.text = alertText.context.getText(R.string.no_network)
        alertIcon.setImageResource(R.drawable.ic_no_wifi)
        alertLayout.startAnimation(fadeIn)
        alertLayout.visibility = View.VISIBLE
        alertCardview.startAnimation(cardFadeIn)
        alertCardview.visibility = View.VISIBLE
    }

    fun hideAlert() {
        if (alertLayout.visibility == View.VISIBLE) {
            alertCardview.setCardBackgroundColor(
                ContextCompat.getColor(
                    alertCardview.context,
                    R.color.alertOK
                )
            )
            alertText.text = alertText.context.getText(R.string.network_restored)
            alertIcon.setImageResource(R.drawable.ic_wifi)
            alertLayout.startAnimation(fadeOut)
        }
    }
}
