/*
 * Scales a Float by the system display density and adds 0.5f, so 6f at density 2.0 gives 12.5f.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.content.res.Resources

val Float.toDp: Float get() = (this * Resources.getSystem().displayMetrics.density + 0.5f)
