/*
 * Places a drawable at a button's left edge with fixed bounds and padding.
 */
package com.obvizo.torahboxmusic.application.extensions

import android.graphics.drawable.Drawable
import android.widget.Button

fun Button.leftDrawable(drawable: Drawable?) {
    // setCompoundDrawables draws the drawable at these bounds as given, and a null drawable leaves
    // the left slot empty.
    drawable?.setBounds(0, 0, 16.toDp, 16.toDp)
    compoundDrawablePadding = 4.toDp
    setCompoundDrawables(drawable, null, null, null)
}
