/*
 * Shows a bare spinner in a dialog with no title, no dimming and a transparent background, so only
 * the spinner is visible. The user cannot dismiss it, so callers must pair each showDialog with
 * hideDialog.
 */
package com.obvizo.torahboxmusic.application.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar

class ProgressBarDialog (var context: Context) {

    private var dialog: Dialog = Dialog(context)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside taps do not close it; only hideDialog does.
        dialog.setCancelable(false)
        val progressBar = ProgressBar(context)
        // These LayoutParams sizes are in pixels, not dp.
        progressBar.layoutParams = LinearLayout.LayoutParams(20, 20)
        dialog.setContentView(progressBar)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showDialog() {
        dialog.show()
    }

    fun hideDialog() {
        dialog.dismiss()
    }
}
