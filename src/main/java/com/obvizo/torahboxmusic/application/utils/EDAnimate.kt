package com.obvizo.torahboxmusic.application.utils

import android.view.View

/**
 * Small view animations. Holds no state of its own: each call reads the view as it is now.
 */
class EDAnimate(private val view: View) {

    /**
     * Rotates to degrees, or back to 0 when the view is already turned.
     */
    fun rotateToggle(degrees: Float, duration: Long) {
        val target = if (view.rotation == 0f) degrees else 0f
        view.animate().rotation(target).setDuration(duration).start()
    }

    /**
     * Visible at once, then fades and grows in from nothing.
     */
    fun showIn(duration: Long) {
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.scaleX = 0f
            view.scaleY = 0f
            view.visibility = View.VISIBLE
        }
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start()
    }

    /**
     * Fades and shrinks out, then is set GONE; a newer animation on the view cancels that.
     */
    fun showOut(duration: Long) {
        view.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(duration)
            .withEndAction { view.visibility = View.GONE }
            .start()
    }
}
