/*
 * Show a Snackbar on the root of the window's decor view, applying the caller's lambda to
 * configure it before it is shown.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

inline fun Activity.snack(message: String, length: Int = Snackbar.LENGTH_SHORT, f: Snackbar.() -> Unit = {}) {
    val view = this.window.decorView
    Snackbar.make(view.rootView, message, length).apply { f() }.show()
}

inline fun Fragment.snack(message: String, length: Int = Snackbar.LENGTH_SHORT, f: Snackbar.() -> Unit = {}) {
    val view = this.activity?.window?.decorView
    // When the fragment has no activity, nothing is shown.
    view?.rootView?.let { Snackbar.make(it, message, length).apply { f() }.show() }
}
